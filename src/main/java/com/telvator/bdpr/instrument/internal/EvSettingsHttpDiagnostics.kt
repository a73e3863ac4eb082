/*
 * Turns the OkHttp lifecycle events of a single call into debug log reports, one per stage. At
 * construction each instance captures a start time and an optional trace id. Socket endpoints and
 * request-body progress build up as events arrive. record attaches that shared state to every
 * report. Nothing is reported while the debug logger is disabled, but the fields keep updating.
 */
package com.telvator.bdpr.instrument.internal

import android.os.SystemClock
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Protocol
import okhttp3.Response

/**
 * 记录 call、连接与响应生命周期的诊断事件。
 */
internal class EvSettingsHttpDiagnostics(private val call: Call) : EventListener() {
    /**
     * Baseline for durationMs: each report gives the milliseconds since this listener was
     * constructed, not since callStart fired.
     */
    private val startedAt = SystemClock.elapsedRealtime()
    /**
     * Read once from the request's EvHttpTrace tag; it stays null when the request carries no such
     * tag.
     */
    private val traceId: String? = call.request().tag(EvHttpTrace::class.java)?.traceId
    private var localEndpoint: String? = null
    private var remoteEndpoint: String? = null
    /**
     * bytesWritten and bodyCompleted stay at 0 and false until requestBodyEnd fires, so earlier
     * reports, or calls with no request body, show them unset.
     */
    private var bytesWritten = 0L
    private var bodyCompleted = false

    override fun callStart(call: Call) = record("call_start")

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) =
        record("connect_start", mapOf("target" to inetSocketAddress.toString(), "proxyType" to proxy.type().name))

    override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) =
        record("connect_failed", EvNetworkDiagnostics.failure(ioe), ioe)

    override fun connectionAcquired(call: Call, connection: Connection) {
        // Captured here so that every later report, including failure stages, carries both socket
        // addresses. Each address is null while the socket is not bound or not connected.
        localEndpoint = connection.socket().localSocketAddress?.toString()
        remoteEndpoint = connection.socket().remoteSocketAddress?.toString()
        record(
            "connection_acquired",
            mapOf(
                "proxyType" to connection.route().proxy.type().name,
                "protocol" to connection.protocol().toString(),
            ),
        )
    }

    /**
     * contentLength may throw IOException, so it is wrapped in runCatching; a failure or a missing
     * body both give null.
     */
    override fun requestBodyStart(call: Call) =
        record("request_body_start", mapOf("expectedBytes" to runCatching { call.request().body?.contentLength() }.getOrNull()))

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        bytesWritten = byteCount
        bodyCompleted = true
        record("request_body_end")
    }

    override fun requestFailed(call: Call, ioe: IOException) = record("request_failed", EvNetworkDiagnostics.failure(ioe), ioe)

    /**
     * The status code travels in details because record always passes httpStatus = null to the
     * logger.
     */
    override fun responseHeadersEnd(call: Call, response: Response) =
        record(
            "response_headers",
            mapOf(
                "httpStatus" to response.code,
                "server" to response.header("Server"),
                "contentLength" to response.header("Content-Length"),
                "connection" to response.header("Connection"),
            ),
        )

    override fun responseBodyEnd(call: Call, byteCount: Long) =
        record("response_body_end", mapOf("receivedBytes" to byteCount))

    override fun callEnd(call: Call) = record("call_end")

    override fun callFailed(call: Call, ioe: IOException) =
        record("call_failed", EvNetworkDiagnostics.failure(ioe), ioe)

    /**
     * The level is ERROR only when an exception is passed, as the three failure callbacks do.
     * Stage details are merged with the shared state, and on a duplicate key the shared map on the
     * right wins.
     */
    private fun record(stage: String, details: Map<String, Any?> = emptyMap(), error: IOException? = null) {
        if (!EvAppDebugLogger.isEnabled) return
        EvAppDebugLogger.report(
            level = if (error == null) "INFO" else "ERROR",
            eventName = "instrument_http_$stage",
            message = "仪表 HTTP 阶段: $stage",
            traceId = traceId,
            pagePath = "/instrument/config",
            apiUrl = call.request().url.toString(),
            httpStatus = null,
            durationMs = SystemClock.elapsedRealtime() - startedAt,
            throwable = error,
            context = details + mapOf(
                "localEndpoint" to localEndpoint,
                "remoteEndpoint" to remoteEndpoint,
                "requestBodyBytesWritten" to bytesWritten,
                "requestBodyCompleted" to bodyCompleted,
                "canceled" to call.isCanceled(),
            ),
        )
    }
}
