// Stand-in for the Quectel IoT SDK: the holder of the login token.
package com.quectel.app.quecnetwork.utils

import com.quectel.cloud.QuecCloud

object QuecTokenManager {
    @JvmStatic
    fun clearToken() = QuecCloud.logout()
}
