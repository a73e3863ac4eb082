// Stand-in for the phone that hosts the app under Robolectric: starts it as Android would (the
// manifest's Application, then MainActivity), grants what a user grants and waits on the main
// looper for answers that the app posts there.
package com.GardeRa.jinpengcar.host

import android.Manifest
import android.os.Looper
import com.GardeRa.jinpengcar.MainActivity
import com.GardeRa.jinpengcar.PrivacyDeferredInit
import com.GardeRa.jinpengcar.QuecIotBridge
import com.quectel.cloud.QuecCloud
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class AppHost {
    init {
        // Each start plays a fresh process: the app's process-wide singletons begin empty.
        for ((owner, field) in listOf(PrivacyDeferredInit::class.java to "done", QuecIotBridge::class.java to "instance")) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, if (field == "done") false else null)
        }
        QuecCloud.reset()
        ShadowP2pRadio.resetRadio()
    }

    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val dart = DartSide(activity.flutterEngine)

    fun grantNearbyWifiDevices() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
    }

    /** Runs the main looper (and its clock) in 100 ms steps until [done] holds or [maxMs] of app time pass. */
    fun idleUntil(maxMs: Long = 30_000, done: () -> Boolean): Boolean {
        var waited = 0L
        while (!done()) {
            if (waited >= maxMs) return false
            // Main-looper time moves only in these 100 ms steps, unlike on a phone, where it
            // follows the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            waited += 100
            Thread.sleep(2)
        }
        return true
    }

    fun idleFor(ms: Long) {
        idleUntil(ms) { false }
    }

    fun await(reply: DartSide.Reply, maxMs: Long = 30_000): DartSide.Reply {
        check(idleUntil(maxMs) { reply.done }) { "no answer within ${maxMs}ms" }
        return reply
    }

    fun call(channel: String, method: String, arguments: Any? = null, maxMs: Long = 30_000) =
        await(dart.call(channel, method, arguments), maxMs)
}
