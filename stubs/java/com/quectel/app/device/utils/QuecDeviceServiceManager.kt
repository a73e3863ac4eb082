// Stand-in for the Quectel IoT SDK: the device module's manager, initialised with the app.
package com.quectel.app.device.utils

import android.app.Application

class QuecDeviceServiceManager private constructor() {
    var application: Application? = null
        private set

    fun init(app: Application) {
        application = app
    }

    companion object {
        private val instance = QuecDeviceServiceManager()

        @JvmStatic
        fun getInstance(): QuecDeviceServiceManager = instance
    }
}
