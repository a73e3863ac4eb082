// The start: a launcher that plays Flutter's Dart side (a host program, not rebuilt). It starts the
// app under Robolectric as a phone would (the manifest's Application, then MainActivity), grants
// NEARBY_WIFI_DEVICES as the user would, then reads the JSON-lines session file named by the
// system property session.file, one call a line: {"channel":..., "method":..., "args":{...},
// "waitMs":...}. Each call goes through the engine's Dart-side messenger ("listen" opens an event
// channel); the main looper then runs for waitMs (default 3000), its clock kept at the pace of real
// time, as the instrument's HTTP answers take real time. Every reply, event and call that
// the app sends to Dart is printed as one JSON line. A relative filePath argument is taken from
// the project folder.
package com.GardeRa.jinpengcar.launcher

import com.GardeRa.jinpengcar.host.AppHost
import com.GardeRa.jinpengcar.host.DartSide
import android.os.Looper
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DartSideLauncher {
    private class Pending(val line: JSONObject, val reply: DartSide.Reply)

    @Test
    fun session() {
        val host = AppHost()
        host.grantNearbyWifiDevices()
        val streams = LinkedHashMap<String, List<Any?>>()
        val printed = HashMap<String, Int>()
        val pending = ArrayList<Pending>()
        streams["com.jarvanmo/fluwx"] = host.dart.receive("com.jarvanmo/fluwx")

        fun flush() {
            pending.removeAll { call ->
                if (!call.reply.done) return@removeAll false
                val out = JSONObject().put("channel", call.line.getString("channel")).put("method", call.line.getString("method"))
                // Unlike Dart, which throws MissingPluginException or PlatformException for these,
                // this prints them as JSON lines and goes on.
                when {
                    call.reply.notImplemented -> out.put("notImplemented", true)
                    call.reply.errorCode != null ->
                        out.put("error", JSONObject().put("code", call.reply.errorCode).put("message", call.reply.errorMessage))
                    else -> out.put("reply", JSONObject.wrap(call.reply.value))
                }
                println(out)
                true
            }
            streams.forEach { (channel, received) ->
                received.drop(printed[channel] ?: 0).forEach { item ->
                    val data = if (item is io.flutter.plugin.common.MethodCall) {
                        JSONObject().put("method", item.method).put("arguments", JSONObject.wrap(item.arguments))
                    } else {
                        JSONObject.wrap(item)
                    }
                    println(JSONObject().put("fromApp", channel).put("data", data))
                }
                printed[channel] = received.size
            }
        }

        File(System.getProperty("session.file")).readLines().filter { it.isNotBlank() }.forEach { text ->
            val line = JSONObject(text)
            val channel = line.getString("channel")
            val args = line.optJSONObject("args")?.let(::plain) as Map<*, *>?
            if (line.getString("method") == "listen") {
                streams[channel] = host.dart.listen(channel, args)
            } else {
                pending += Pending(line, host.dart.call(channel, line.getString("method"), args))
            }
            repeat((line.optLong("waitMs", 3_000) / 100).toInt()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
            flush()
        }
        /**
         * Unlike Dart's invokeMethod, which waits without limit, an unanswered call is printed as
         * pending once the last wait ends.
         */
        pending.forEach { println(JSONObject().put("channel", it.line.getString("channel")).put("method", it.line.getString("method")).put("pending", true)) }
    }

    /** JSON as the standard codec carries it: maps, lists, numbers, strings, booleans and null. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { key ->
            val item = plain(value.get(key))
            if (key == "filePath" && item is String && !File(item).isAbsolute) File(item).absolutePath else item
        }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(DartSideLauncher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
