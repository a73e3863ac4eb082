// Stand-in for the Quectel IoT SDK: the user service (sessions) on the stand-in cloud.
package com.quectel.app.usersdk.userservice

import com.quectel.app.quecnetwork.httpservice.IHttpCallBack
import com.quectel.app.usersdk.QuecResultCallback
import com.quectel.cloud.QuecCloud

interface IUserService {
    fun loginByAuthCode(authCode: String, callback: QuecResultCallback<String>)

    fun userLogout(callback: IHttpCallBack)
}

class UserService : IUserService {
    override fun loginByAuthCode(authCode: String, callback: QuecResultCallback<String>) {
        val token = try {
            QuecCloud.login(authCode)
        } catch (e: QuecCloud.Refused) {
            return callback.onFail(401, e.message.orEmpty())
        }
        callback.onSuccess(token)
    }

    override fun userLogout(callback: IHttpCallBack) {
        QuecCloud.logout()
        callback.onSuccess(QuecCloud.ok(null))
    }
}
