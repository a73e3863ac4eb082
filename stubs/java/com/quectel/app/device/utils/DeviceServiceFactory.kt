// Stand-in for the Quectel IoT SDK: hands out the device service.
package com.quectel.app.device.utils

import com.quectel.app.device.deviceservice.DevService

class DeviceServiceFactory private constructor() {
    private val service = DevService()

    fun getService(type: Class<*>): Any? = service.takeIf { type.isInstance(it) }

    companion object {
        private val instance = DeviceServiceFactory()

        @JvmStatic
        fun getInstance(): DeviceServiceFactory = instance
    }
}
