// Stand-in for the Quectel IoT SDK: hands out the user service.
package com.quectel.app.usersdk.utils

import com.quectel.app.usersdk.userservice.UserService

class UserServiceFactory private constructor() {
    private val service = UserService()

    fun getService(type: Class<*>): Any? = service.takeIf { type.isInstance(it) }

    companion object {
        private val instance = UserServiceFactory()

        @JvmStatic
        fun getInstance(): UserServiceFactory = instance
    }
}
