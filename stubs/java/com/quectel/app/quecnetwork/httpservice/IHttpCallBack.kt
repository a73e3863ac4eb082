// Stand-in for the Quectel IoT SDK: the answer of a cloud call, a JSON string or a failure.
package com.quectel.app.quecnetwork.httpservice

interface IHttpCallBack {
    fun onSuccess(result: String)

    fun onFail(e: Throwable)
}
