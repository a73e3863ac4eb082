/*
 * Runs a local HttpServer as the debug-log endpoint and creates an EvInstrumentP2pClient with log
 * upload turned on. It then watches the client's spool under noBackupFilesDir/ev-debug-logs. The
 * server's handler stores each request body and answers with whatever status the test has set.
 * Client calls such as refreshConnectionState and startDiscovery produce new log events, so
 * switching the status between 200, 400 and 500 shows records being delivered, moved to
 * "rejected", or left in "pending".
 */
package com.GardeRa.jinpengcar

import android.Manifest
import com.sun.net.httpserver.HttpServer
import com.telvator.bdpr.instrument.EvInstrumentConfig
import com.telvator.bdpr.instrument.EvInstrumentP2pClient
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The instrument SDK's debug-log spool and its upload to the configured endpoint. */
@RunWith(RobolectricTestRunner::class)
class DebugLogUploadTest {
    /**
     * Port 0 makes the server pick a free port, which is read back from server.address when the
     * endpoint is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val answers = CopyOnWriteArrayList<Int>()
    private val bodies = CopyOnWriteArrayList<String>()

    @Volatile
    private var status = 200

    @After
    fun stop() = server.stop(0)

    /** Polls in real time (Robolectric's clock stands still here), up to 20 s. */
    private fun waitFor(condition: () -> Boolean) {
        // 200 polls of 100 ms each give a 20 s limit. The final check lists the statuses answered
        // so far if it fails.
        repeat(200) {
            if (condition()) return
            Thread.sleep(100)
        }
        check(condition()) { "condition not met in time $answers" }
    }

    @Test
    fun spooledEventsAreDeliveredRejectedOrKeptForRetry() {
        server.createContext("/logs") { exchange ->
            bodies += exchange.requestBody.readBytes().decodeToString()
            val code = status
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(code, -1)
            answers += code
            exchange.close()
        }
        server.start()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        val spool = File(app.noBackupFilesDir, "ev-debug-logs")
        fun records(store: String) = File(spool, store).list { _, name -> name.endsWith(".json") }.orEmpty().size
        val client = EvInstrumentP2pClient.create(
            app,
            EvInstrumentConfig(enableDebugLogUpload = true, debugLogEndpoint = "http://127.0.0.1:${server.address.port}/logs"),
        )

        // The client's own start-up event is delivered with 200, which empties "pending".
        waitFor { answers.contains(200) && records("pending") == 0 }
        val delivered = bodies.map { JSONObject(it) }
        assertTrue(delivered.any { it.getString("eventName") == "p2p_lab_initialized" })
        assertTrue(delivered.all { it.getString("appKey") == "YOUR_APP_KEY" })

        // With 400 answers, the new records leave "pending" and land in "rejected".
        status = 400
        client.refreshConnectionState()
        waitFor { answers.contains(400) && records("pending") == 0 }
        assertTrue(records("rejected") > 0)

        // With 500 answers, the record stays in "pending" and "rejected" keeps its count. The
        // 2_500 ms wait in real time brings no second 500 request.
        status = 500
        val rejected = records("rejected")
        client.startDiscovery()
        waitFor { answers.contains(500) }
        Thread.sleep(2_500)
        assertTrue(records("pending") > 0)
        assertEquals(rejected, records("rejected"))
        assertEquals(1, answers.count { it == 500 })
    }
}
