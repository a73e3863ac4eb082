/*
 * Decides whether an HTTP status and response body count as success. A 2xx status is required.
 * After that, an empty body or plain success/ok text passes. For a JSON object, the first present
 * field among success, code, status and result decides.
 */
package com.GardeRa.jinpengcar

import com.google.gson.JsonParser

object SoftApUploadResponse {
  fun isSuccess(statusCode: Int, body: String): Boolean {
    // A 204 with an empty body passes; any status outside 200..299 fails whatever the body.
    if (statusCode !in 200..299) return false
    val trimmed = body.trim()
    if (trimmed.isEmpty()) return true
    if (trimmed.equals("success", ignoreCase = true) ||
      trimmed.equals("ok", ignoreCase = true)
    ) {
      return true
    }
    return try {
      val json = JsonParser().parse(trimmed)
      if (!json.isJsonObject) return false
      val obj = json.asJsonObject
      // Only the first present key counts: {"success":false,"code":0} is false, and
      // {"success":"true"} is false because the value is a string.
      when {
        obj.has("success") -> obj.get("success").isJsonPrimitive &&
          obj.get("success").asJsonPrimitive.isBoolean &&
          obj.get("success").asBoolean
        obj.has("code") -> obj.get("code").isJsonPrimitive &&
          obj.get("code").asJsonPrimitive.isNumber &&
          obj.get("code").asInt == 0
        // A non-primitive "status" or "result" may throw and land in the catch, which then fails
        // because the body is JSON, not plain text.
        obj.has("status") -> obj.get("status").asString.equals("success", ignoreCase = true) ||
          obj.get("status").asString.equals("ok", ignoreCase = true)
        obj.has("result") -> obj.get("result").asString.equals("success", ignoreCase = true) ||
          obj.get("result").asString.equals("ok", ignoreCase = true)
        else -> false
      }
    } catch (_: Exception) {
      trimmed.equals("success", ignoreCase = true) ||
        trimmed.equals("ok", ignoreCase = true)
    }
  }
}
