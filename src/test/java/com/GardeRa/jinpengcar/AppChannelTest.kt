/*
 * Checks the app method channel and the app's resource setup in Robolectric. The tests cover
 * deferred SDK start-up after privacy consent, the stability of the unique id, and resources that
 * do not follow the device's font scale or density. sdkClient reads InstrumentP2pBridge's private
 * client field by reflection, so a test can see whether the instrument client exists and whether
 * it is the same object.
 */
package com.GardeRa.jinpengcar

import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics
import com.GardeRa.jinpengcar.host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppChannelTest {
    private fun sdkClient(host: AppHost): Any? {
        val bridge = (host.activity.application as Application).instrumentP2pBridge
        // The field is private, so it is opened with setAccessible. A null value means the client
        // has not been created yet.
        return InstrumentP2pBridge::class.java.getDeclaredField("client").apply { isAccessible = true }.get(bridge)
    }

    @Test
    fun initAfterConsentCreatesTheInstrumentClientOnce() {
        val host = AppHost()
        assertFalse(PrivacyDeferredInit.isConsentGranted())
        assertNull(sdkClient(host))

        assertEquals(true, host.call(MainActivity.APP_CHANNEL, "initAfterConsent").value)
        val client = sdkClient(host)
        assertNotNull(client)
        assertTrue(PrivacyDeferredInit.isConsentGranted())

        // A second initAfterConsent also answers true and keeps the same client, so repeating the
        // call creates nothing new.
        assertEquals(true, host.call(MainActivity.APP_CHANNEL, "initAfterConsent").value)
        assertSame(client, sdkClient(host))
    }

    @Test
    fun uniqueIdIsStableUntilTheAppDataIsCleared() {
        val host = AppHost()
        val first = host.call(MainActivity.APP_CHANNEL, "getUniqueId").value as String
        // The id must be 64 lowercase hex characters. The id itself is the failure message, so a
        // mismatch shows what was returned.
        assertTrue(first, first.matches(Regex("[0-9a-f]{64}")))
        assertEquals(first, host.call(MainActivity.APP_CHANNEL, "getUniqueId").value)

        // Clearing the device_uuid_prefs preferences makes the next id differ, which shows the id
        // is kept there.
        host.activity.getSharedPreferences("device_uuid_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        assertNotEquals(first, host.call(MainActivity.APP_CHANNEL, "getUniqueId").value)
    }

    @Test
    @Config(qualifiers = "xxhdpi", fontScale = 1.3f)
    fun appResourcesIgnoreTheDeviceFontScaleAndDensity() {
        val host = AppHost()
        val device = Resources.getSystem().configuration
        assertEquals(1.3f, device.fontScale)
        assertNotEquals(DisplayMetrics.DENSITY_DEVICE_STABLE, device.densityDpi)

        val resources = host.activity.application.resources
        assertEquals(1f, resources.configuration.fontScale)
        assertEquals(DisplayMetrics.DENSITY_DEVICE_STABLE, resources.configuration.densityDpi)
        assertEquals(DisplayMetrics.DENSITY_DEVICE_STABLE, resources.displayMetrics.densityDpi)
    }
}
