// Stand-in for the Quectel IoT SDK: the answer of a user call.
package com.quectel.app.usersdk

interface QuecResultCallback<T> {
    fun onSuccess(result: T)

    fun onFail(code: Int, message: String)
}
