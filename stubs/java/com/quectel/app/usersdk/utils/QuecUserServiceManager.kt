// Stand-in for the Quectel IoT SDK: the user module's manager, initialised with the app.
package com.quectel.app.usersdk.utils

import android.app.Application

class QuecUserServiceManager private constructor() {
    var application: Application? = null
        private set

    fun init(app: Application) {
        application = app
    }

    companion object {
        private val instance = QuecUserServiceManager()

        @JvmStatic
        fun getInstance(): QuecUserServiceManager = instance
    }
}
