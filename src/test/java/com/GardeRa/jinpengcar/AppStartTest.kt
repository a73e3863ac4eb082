/*
 * Starts the app once through AppHost and checks, before any consent, that start-up wired each
 * channel. It checks that the application class is the app's own and that the activity's engine is
 * cached as "main_engine". It then checks that the P2P, app, video and Quec channels answer the
 * way they should before the SDK is ready.
 */
package com.GardeRa.jinpengcar

import com.GardeRa.jinpengcar.host.AppHost
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startWiresEveryChannelAndAnswersBeforeConsent() {
        val host = AppHost()
        assertTrue(RuntimeEnvironment.getApplication() is Application)
        assertSame(host.activity.flutterEngine, FlutterEngineCache.getInstance().get("main_engine"))

        // Before consent, the link state is UNKNOWN and not ready for HTTP, and discoverPeers is
        // refused with SDK_NOT_READY.
        val state = host.call(MainActivity.P2P_CHANNEL, "getConnectionState").map
        assertEquals("UNKNOWN", state["link"])
        assertEquals(false, state["readyForHttp"])
        assertEquals("SDK_NOT_READY", host.call(MainActivity.P2P_CHANNEL, "discoverPeers").errorCode)
        // Unknown method names on the app and video channels answer not-implemented rather than an
        // error.
        assertTrue(host.call(MainActivity.APP_CHANNEL, "noSuchMethod").notImplemented)
        assertTrue(host.call("jpapp/video_hwdec", "noSuchMethod").notImplemented)
        assertEquals(true, host.call(QuecIotBridge.METHOD_CHANNEL, "isAvailable").value)
    }
}
