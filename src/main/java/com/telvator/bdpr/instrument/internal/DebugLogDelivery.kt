package com.telvator.bdpr.instrument.internal

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** 把一条诊断日志以 JSON POST 到日志端点，并把结果分为已确认、被拒绝或稍后重试。 */
internal object DebugLogDelivery {
    enum class Outcome { ACKNOWLEDGED, REJECTED, RETRY }

    class Result(val outcome: Outcome, val detail: String)

    private const val FIRST_RETRY_DELAY_MS = 5_000L
    /**
     * The shift is capped at 7, so failures 1 to 7 give 5 s, 10 s and so on up to 320 s. From 8
     * failures on the delay would be 640 s, and the cap cuts it to 600 s. Zero or negative
     * failures give 5 s.
     */
    private const val MAX_RETRY_DELAY_MS = 10 * 60_000L

    /**
     * A 2xx answer acknowledges the record and a 4xx rejects it for good; a 5xx, any other status
     * or an I/O failure asks for a retry. [onConnection] sees the connection before the request
     * (it may throw to abort it) and null once the request is over.
     */
    fun send(endpoint: String, body: String, onConnection: (HttpURLConnection?) -> Unit): Result {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 10_000
                readTimeout = 15_000
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            // This runs before the body is written, so the caller holds the connection for the
            // whole exchange. Only IOException becomes RETRY; anything else thrown here
            // propagates, though finally still disconnects.
            onConnection(connection)
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // A failed or missing answer body never fails the send. It becomes an empty string,
            // and any body is cut to 300 characters.
            val answer = runCatching {
                (if (status >= 400) connection.errorStream else connection.inputStream)
                    ?.bufferedReader()?.use { it.readText() }
            }.getOrNull().orEmpty().take(300)
            // trim drops the trailing space when there is no body, leaving e.g. "HTTP 204".
            val detail = "HTTP $status $answer".trim()
            // 1xx and 3xx fall through to RETRY along with 5xx.
            when (status) {
                in 200..299 -> Result(Outcome.ACKNOWLEDGED, detail)
                in 400..499 -> Result(Outcome.REJECTED, detail)
                else -> Result(Outcome.RETRY, detail)
            }
        } catch (error: IOException) {
            Result(Outcome.RETRY, "${error.javaClass.simpleName}: ${error.message}")
        } finally {
            connection?.disconnect()
            onConnection(null)
        }
    }

    /** Doubles from 5 s with each consecutive failure, capped at 10 minutes. */
    fun retryDelayMs(failures: Int): Long =
        (FIRST_RETRY_DELAY_MS shl (failures - 1).coerceIn(0, 7)).coerceAtMost(MAX_RETRY_DELAY_MS)
}
