/*
 * Produces a random UUID as a lowercase string with its separators removed.
 */
package com.aliyun.emas.apm.util

import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

/**
 * @description: uuid 工具类
 **/

object UUIDUtils {
    private val nonAlphanumPattern = Pattern.compile("[^\\p{Alnum}]")
    fun getUUID(): String {
        val origin: String = UUID.randomUUID().toString()
        // Strips the four dashes from the 36-character UUID text, leaving 32 hex digits.
        var result = nonAlphanumPattern.matcher(origin).replaceAll("")
        result = result.lowercase(Locale.ROOT)
        return result
    }
}
