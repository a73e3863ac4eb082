// Stand-in for the Quectel IoT SDK: starts the SDK against a user domain of the stand-in cloud.
package com.quectel.sdk.iot

import android.app.Application
import com.quectel.cloud.QuecCloud

class QuecIotAppSdk private constructor() {
    var serviceType: QuecCloudServiceType? = null
        private set

    fun startWithUserDomain(app: Application, userDomain: String, userDomainSecret: String, type: QuecCloudServiceType) {
        QuecCloud.start(userDomain, userDomainSecret)
        serviceType = type
    }

    companion object {
        private val instance = QuecIotAppSdk()

        @JvmStatic
        fun getInstance(): QuecIotAppSdk = instance
    }
}
