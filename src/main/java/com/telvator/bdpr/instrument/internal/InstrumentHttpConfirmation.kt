/*
 * Decides whether a response confirms a request, in a strict and a lenient variant. Both reject
 * any status outside 200..299.
 */
package com.telvator.bdpr.instrument.internal

import org.json.JSONObject

/**
 * HTTP 确认仅在 2xx 响应中解析。
 */
internal object InstrumentHttpConfirmation {
    /**
     * Strict: a trimmed body equal to success in any case passes. Otherwise a JSON object must
     * hold true under success, or success under status, or success under message. A 200 with body
     * OK gives false.
     */
    fun isConfirmed(status: Int, body: String): Boolean {
        if (status !in 200..299) return false
        val normalized = body.trim()
        if (normalized.equals("success", ignoreCase = true)) return true
        return runCatching {
            val json = JSONObject(normalized)
            when {
                // The comparison with true holds only for a JSON boolean; the string "true" or the
                // number 1 fails.
                json.has("success") -> json.opt("success") == true
                json.has("status") -> json.optString("status").equals("success", ignoreCase = true)
                else -> json.optString("message").equals("success", ignoreCase = true)
            }
        }.getOrDefault(false)
    }

    /**
     * Lenient: a body that does not parse as a JSON object counts as confirmed. JSON with neither
     * a success nor a status key also passes.
     */
    fun isAmbientConfirmed(status: Int, body: String): Boolean {
        if (status !in 200..299) return false
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return true
        return when {
            json.has("success") -> json.opt("success") == true
            json.has("status") -> json.optString("status").equals("success", ignoreCase = true)
            else -> true
        }
    }
}
