// Stand-in for Flutter's Dart side: calls the app's channels through the engine's Dart-side
// messenger, as Dart code would, and collects what the app sends to Dart (events and method
// calls). Tests and the launcher drive the app through it.
package com.GardeRa.jinpengcar.host

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import java.util.concurrent.CopyOnWriteArrayList

class DartSide(engine: FlutterEngine) {
    private val messenger = engine.dartExecutor.dartMessenger

    /** One answer from the app: a value, an error or notImplemented, once it has arrived. */
    class Reply : MethodChannel.Result {
        @Volatile var done = false
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            value = result
            done = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
            this.errorMessage = errorMessage
            done = true
        }

        override fun notImplemented() {
            notImplemented = true
            done = true
        }

        @Suppress("UNCHECKED_CAST")
        val map: Map<String, Any?> get() = value as Map<String, Any?>
    }

    fun call(channel: String, method: String, arguments: Any? = null): Reply =
        Reply().also { MethodChannel(messenger, channel).invokeMethod(method, arguments, it) }

    /** Opens an event channel; every event (or error as a Reply) that the app sends lands in the list. */
    fun listen(channel: String, arguments: Any? = null): List<Any?> {
        val events = CopyOnWriteArrayList<Any?>()
        // A null message, which ends the stream on Flutter's Dart side, is only acknowledged here,
        // and the list stays open.
        messenger.setMessageHandler(channel) { message, reply ->
            if (message != null) {
                val event = Reply()
                StandardMethodCodec.INSTANCE.decodeEnvelope(message, event)
                events += if (event.errorCode == null) event.value else event
            }
            reply.reply(null)
        }
        call(channel, "listen", arguments)
        return events
    }

    /** Receives the app's calls to Dart on a method channel and answers them with null. */
    fun receive(channel: String): List<MethodCall> {
        val calls = CopyOnWriteArrayList<MethodCall>()
        MethodChannel(messenger, channel).setMethodCallHandler { call, result ->
            calls += call
            result.success(null)
        }
        return calls
    }

    fun <T> send(channel: String, codec: MessageCodec<T>, message: T): Reply {
        val reply = Reply()
        BasicMessageChannel(messenger, channel, codec).send(message) { reply.success(it) }
        return reply
    }
}
