/*
 * Sends APM Pigeon calls to the app the way Dart would, inside Robolectric, and checks what
 * reached the Apm, crash-analysis and custom-event classes. Each test encodes its arguments with
 * DartPigeonCodec and sends them through AppHost's Dart messenger. It then reads the reply list
 * and the state recorded by the Apm classes. Pigeon values are written as a tag byte followed by
 * their field list, which is the form the host-side generated codec decodes into data classes.
 */
package com.GardeRa.jinpengcar

import com.GardeRa.jinpengcar.host.AppHost
import com.aliyun.emas.apm.Apm
import com.aliyun.emas.apm.crash.ApmCrashAnalysis
import com.aliyun.emas.apm.crash.ApmCrashAnalysisComponent
import com.aliyun.emas.apm.crash.SourceLanguage
import com.aliyun.emas.apm.custom.event.ApmCustomEvent
import com.aliyun.emas.apm.custom.event.ApmCustomEventComponent
import com.aliyun.emas.apm.logger.LoggerLevel
import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A Pigeon data class as Dart's codec sends it: its tag, then its fields in fromList order. */
private class Pigeon(val tag: Int, vararg val fields: Any?)

/**
 * Writes a Pigeon value as its tag byte and then its fields as a list. Any other value goes
 * through StandardMessageCodec unchanged.
 */
private object DartPigeonCodec : StandardMessageCodec() {
    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        if (value is Pigeon) {
            stream.write(value.tag)
            // The fields are written through this same override, so a Pigeon nested in a field
            // list, such as a stack frame inside an exception, also gets its own tag.
            writeValue(stream, value.fields.toList())
        } else {
            super.writeValue(stream, value)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class ApmPluginTest {
    /**
     * JUnit creates a new instance for every test method, so each test starts with its own
     * AppHost.
     */
    private val host = AppHost()

    /** Sends one Pigeon call as Dart does; the answer is [null] or [code, message, details]. */
    private fun send(api: String, method: String, vararg args: Any?): List<*> =
        host.dart.send("dev.flutter.pigeon.alicloud_apm.$api.$method", DartPigeonCodec, args.toList()).value as List<*>

    @Test
    fun startHandsTheOptionsToApm() {
        // The last field lists component names. The test expects them to become component classes
        // in the same order, and expects the host activity's application to be passed as well.
        val options = Pigeon(128, "key-start", "secret-start", null, null, null, null, null, listOf("crashAnalysis", "customEvent"))
        assertEquals(listOf(null), send("ApmPlatformApi", "start", options))

        assertTrue(Apm.isStarted())
        val started = Apm.getOptions()
        assertEquals("key-start", started.appKey)
        assertEquals("secret-start", started.appSecret)
        assertEquals(listOf(ApmCrashAnalysisComponent::class.java, ApmCustomEventComponent::class.java), started.components)
        assertSame(host.activity.application, started.application)
    }

    @Test
    fun userAndCustomPropertiesReachApm() {
        send("ApmPlatformApi", "setUserId", "user-42")
        send("ApmPlatformApi", "setUserNick", "Nick 42")
        send("ApmPlatformApi", "setCustomProperty", Pigeon(129, "car", "JP-7"))
        assertEquals(listOf(null), send("ApmPlatformApi", "setCustomProperty", Pigeon(129, "trim", null)))

        assertEquals("user-42", Apm.getUserId())
        assertEquals("Nick 42", Apm.getUserNick())
        assertEquals("JP-7", Apm.getCustomKeys()["car"])
        assertFalse(Apm.getCustomKeys().containsKey("trim"))
    }

    @Test
    fun loggerLevelMapsWarningAndAFailingCallAnswersAnError() {
        // The value 1 is expected to map to LoggerLevel.WARN.
        assertEquals(listOf(null), send("ApmConfigurationPlatformApi", "setLoggerLevel", 1))
        assertEquals(LoggerLevel.WARN, Apm.getLoggerLevel())

        // A null level makes the handler throw. The error reply has three elements with the
        // exception's simple class name second, and the level set earlier stays WARN.
        val error = send("ApmConfigurationPlatformApi", "setLoggerLevel", null)
        assertEquals(3, error.size)
        assertEquals("NullPointerException", error[1])
        assertEquals(LoggerLevel.WARN, Apm.getLoggerLevel())
    }

    @Test
    fun crashLogAndDartExceptionsReachApm() {
        val crash = ApmCrashAnalysis.getInstance()
        send("CrashAnalysisPlatformApi", "log", "tapped connect")
        assertEquals("tapped connect", crash.logs.last())

        val frame = Pigeon(129, "0x1f", "main.dart", "package:app", 42, "connect")
        // The frame is nested in the exception's list field. The next assertions check that name,
        // reason, source language, the custom flag and all five frame values arrive unchanged.
        send("CrashAnalysisPlatformApi", "recordException", Pigeon(128, "StateError", "no link", listOf(frame), 0, true, null, null))
        val recorded = crash.exceptions.last()
        assertEquals(listOf("StateError", "no link"), listOf(recorded.name, recorded.reason))
        assertEquals(SourceLanguage.Dart, recorded.sourceLanguage)
        assertTrue(recorded.custom)
        val stackFrame = recorded.stackTrace.single()
        assertEquals(listOf("0x1f", "main.dart", "package:app", 42, "connect"),
            listOf(stackFrame.address, stackFrame.file, stackFrame.library, stackFrame.line, stackFrame.symbol))

        // A second exception with 1 in the fourth field and no stack is not added to the
        // exceptions list. The list size before and after the call is the same.
        val count = crash.exceptions.size
        send("CrashAnalysisPlatformApi", "recordException", Pigeon(128, "IOException", "java side", null, 1, null, null, null))
        assertEquals(count, crash.exceptions.size)
    }

    @Test
    fun trackEventCarriesMetricsAndDimensions() {
        // Metrics and dimensions are sent as lists of tagged pairs, and both arrive at the event
        // as maps keyed by name.
        send(
            "CustomEventPlatformApi", "trackEvent", "p2p_connect",
            listOf(Pigeon(129, "duration_ms", 1250.0)), listOf(Pigeon(128, "result", "ok")),
        )
        val event = ApmCustomEvent.getEvents().last()
        assertEquals("p2p_connect", event.name)
        assertEquals(mapOf("duration_ms" to 1250.0), event.metrics)
        assertEquals(mapOf("result" to "ok"), event.dimensions)
    }
}
