/*
 * Forces the stable device density and a font scale of 1 onto contexts, configurations and
 * resources, so user display-size and font-size settings do not alter layout; each function
 * rebuilds or updates only when a value differs.
 */
package com.GardeRa.jinpengcar

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics

object DisplayDensityLock {
    fun wrap(context: Context): Context {
        val config = Configuration(context.resources.configuration)
        // also runs after the comparison, so densityChanged reflects the original value while
        // config is overwritten either way.
        val densityChanged = (config.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE).also {
            config.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE
        }
        val fontChanged = (config.fontScale != 1f).also { config.fontScale = 1f }
        return if (densityChanged || fontChanged) context.createConfigurationContext(config) else context
    }

    fun normalizedConfiguration(source: Configuration): Configuration =
        Configuration(source).apply {
            densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE
            fontScale = 1f
        }

    fun applyTo(resources: Resources) {
        val config = resources.configuration
        val metrics = resources.displayMetrics
        val densityChanged = config.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE
        if (densityChanged) config.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE
        val fontChanged = config.fontScale != 1f
        if (fontChanged) config.fontScale = 1f
        // Skipped when nothing differs, which keeps the frequent getResources calls cheap; the
        // deprecated updateConfiguration mutates these Resources in place.
        if (densityChanged || fontChanged) {
            @Suppress("DEPRECATION")
            resources.updateConfiguration(config, metrics)
        }
    }
}
