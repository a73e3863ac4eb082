/*
 * Builds a device identifier by hashing the Android ID together with a random UUID kept in private
 * shared preferences, so repeated calls return the same value until that preference is cleared.
 */
package com.GardeRa.jinpengcar

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log
import java.security.MessageDigest
import java.util.UUID

class DeviceUtils {
    fun getUniqueId(context: Context): String {
        Log.d("DeviceUtils", "getUniqueId called")
        val androidId = getAndroidId(context)
        Log.d("DeviceUtils", "Android ID obtained")
        val persistentUuid = getPersistentUuid(context)
        Log.d("DeviceUtils", "Persistent UUID obtained")
        val combined = "${androidId}_${persistentUuid}"
        val hashed = generateSHA256(combined)
        Log.d("DeviceUtils", "Device identifier generated")
        return hashed
    }

    private fun getAndroidId(context: Context): String {
        return try {
            // Yields an empty string when the setting is missing or the lookup throws, so hashing
            // still proceeds.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    private fun getPersistentUuid(context: Context): String {
        val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var uuid = prefs.getString(KEY_UUID, null)

        // Only the first call generates a UUID; apply() updates the in-memory preferences at once
        // and writes to disk in the background.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_UUID, uuid).apply()
        }
        return uuid
    }

    private fun generateSHA256(input: String): String {
        return try {
            val md = MessageDigest.getInstance("SHA-256")
            val digest = md.digest(input.toByteArray())
            // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64
            // characters.
            digest.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            // The fallback is the decimal 32-bit hashCode, a shorter format than the hex digest.
            input.hashCode().toString()
        }
    }

    companion object {
        private const val PREFS_NAME = "device_uuid_prefs"
        private const val KEY_UUID = "unique_device_uuid"
    }
}
