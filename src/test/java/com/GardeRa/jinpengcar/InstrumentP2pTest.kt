/*
 * Covers the P2P channel's instrument jobs from Dart calls down to the instrument's HTTP API. An
 * instrument process appends each request it stores as a JSON line to received.jsonl, in the
 * directory given by the instrument.store system property. @Before grants nearby Wi-Fi devices,
 * grants consent and subscribes to the P2P event channel, so every test starts ready and records
 * the events it causes. Most tests connect first, then run one call inside instrumentReceives and
 * check the single stored request for clamped values, mapped types and sizes.
 */
package com.GardeRa.jinpengcar

import android.content.Context
import android.location.LocationManager
import android.media.AudioManager
import android.net.wifi.WifiManager
import com.GardeRa.jinpengcar.host.AppHost
import com.GardeRa.jinpengcar.host.ShadowP2pRadio
import java.awt.image.BufferedImage
import java.io.File
import java.util.Random
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The instrument jobs from Dart's calls to the instrument's HTTP API behind the group interface. */
@RunWith(RobolectricTestRunner::class)
class InstrumentP2pTest {
    private lateinit var host: AppHost
    private lateinit var events: List<Any?>
    private val received = File(System.getProperty("instrument.store", "/tmp/ev-instrument"), "received.jsonl")
    private val mac = ShadowP2pRadio.MAC

    @Before
    fun consentAndListen() {
        host = AppHost()
        host.grantNearbyWifiDevices()
        assertEquals(true, host.call(MainActivity.APP_CHANNEL, "initAfterConsent").value)
        events = host.dart.listen(MainActivity.P2P_EVENT_CHANNEL)
    }

    /**
     * Unless a test passes a larger limit, each call may take up to 30_000 ms.
     */
    private fun p2p(method: String, args: Map<String, Any?>? = null, maxMs: Long = 30_000) =
        host.call(MainActivity.P2P_CHANNEL, method, args, maxMs)

    private fun connect() = assertEquals(true, p2p("connectPeer", mapOf("deviceAddress" to mac)).map["success"])

    /**
     * A missing file counts as zero lines, so the first request still yields a count of 1.
     */
    private fun receivedCount() = if (received.exists()) received.readLines().size else 0

    /** Runs [action] and returns the one request that the instrument stored meanwhile. */
    private fun instrumentReceives(action: () -> Unit): JSONObject {
        val before = receivedCount()
        action()
        val lines = received.readLines()
        // Exactly one new line must appear, so an action that sends nothing or sends twice fails
        // here.
        assertEquals(before + 1, lines.size)
        return JSONObject(lines.last())
    }

    /**
     * The name argument is used as the temp file's suffix, which keeps the .jpg or .mp3 extension.
     */
    private fun file(name: String, bytes: ByteArray) = File.createTempFile("upload", name).apply { writeBytes(bytes) }

    @Test
    fun discoverPeersListsTheInstrument() {
        val peers = p2p("discoverPeers").value as List<*>
        // Discovery returns a single peer map with the radio's name, its address and a status.
        assertEquals(listOf(mapOf("name" to ShadowP2pRadio.NAME, "address" to mac, "status" to 3)), peers)
    }

    @Test
    fun connectPeerEndsReadyAndEmitsTheState() {
        // Connecting answers with the group owner's address and emits both a READY, HTTP-ready
        // connection state and a connect_accepted SDK event. getConnectionState then reports the
        // peer's address.
        val answer = p2p("connectPeer", mapOf("deviceAddress" to mac)).map
        assertEquals(true, answer["success"])
        assertEquals("192.168.49.1", answer["goIp"])
        val states = events.filterIsInstance<Map<*, *>>()
        assertTrue(states.any { it["type"] == "connectionState" && it["link"] == "READY" && it["readyForHttp"] == true })
        assertTrue(states.any { it["type"] == "sdkEvent" && it["event"] == "connect_accepted" })
        val state = p2p("getConnectionState").map
        assertEquals("READY", state["link"])
        assertEquals(mac, state["deviceAddress"])
    }

    @Test
    fun connectPeerRefusesBlankBusyAndAbsentPeers() {
        // An address made only of a space is refused as blank. With the peer absent, the first
        // connect keeps waiting, a second one meanwhile is answered session_busy, and the first
        // ends peer_not_found within 130_000 ms.
        assertEquals("INVALID_ARGUMENT", p2p("connectPeer", mapOf("deviceAddress" to " ")).errorCode)
        ShadowP2pRadio.present = false
        val waiting = host.dart.call(MainActivity.P2P_CHANNEL, "connectPeer", mapOf("deviceAddress" to mac))
        assertEquals("session_busy", p2p("connectPeer", mapOf("deviceAddress" to mac)).map["stage"])
        assertEquals("peer_not_found", host.await(waiting, 130_000).map["stage"])
        assertEquals(false, waiting.map["success"])
    }

    @Test
    fun ambientLightReachesTheInstrumentClamped() {
        connect()
        val request = instrumentReceives {
            val answer = p2p(
                "postDeviceApiNative",
                mapOf("path" to "/api/ambientlight", "jsonBody" to """{"r":300,"g":20,"b":30,"brightness":150}"""),
            ).map
            assertEquals(true, answer["success"])
            assertEquals(200, answer["statusCode"])
        }
        // r 300 arrives clamped to 255 and brightness 150 to 100, while g 20 and b 30 pass
        // unchanged.
        assertEquals(listOf(255, 20, 30, 100), listOf("r", "g", "b", "brightness").map(request::getInt))

        // A body missing fields is answered with the incomplete-parameters message. Any other path
        // is marked unsupported and not successful.
        val incomplete = p2p("postDeviceApiNative", mapOf("path" to "/api/ambientlight", "jsonBody" to """{"r":1}""")).map
        assertEquals("氛围灯参数不完整", incomplete["message"])
        val other = p2p("postDeviceApiNative", mapOf("path" to "/api/preset", "jsonBody" to "{}")).map
        assertEquals(true, other["unsupported"])
        assertEquals(false, other["success"])
    }

    @Test
    fun imagesReachTheInstrumentAsLogoOrBackground() {
        val image = file(".jpg", ByteArray(4096) { it.toByte() })
        // Before connecting, the upload is refused with the not-ready message and nothing reaches
        // the instrument.
        val early = p2p("uploadImageNative", mapOf("filePath" to image.path, "imageType" to "1")).map
        assertEquals(false, early["success"])
        assertTrue(early["message"].toString().startsWith("P2P / IPv4 未就绪"))

        connect()
        // Image type "1" is sent as "1" and "3" is sent as "2". The stored size equals the file
        // length, so these small files go out uncompressed.
        for ((imageType, sent) in listOf("1" to "1", "3" to "2")) {
            val request = instrumentReceives {
                val answer = p2p("uploadImageNative", mapOf("filePath" to image.path, "imageType" to imageType)).map
                assertEquals(true, answer["success"])
            }
            assertEquals(sent, request.getString("image_type"))
            assertEquals(image.length(), request.getLong("size"))
        }
        val missing = p2p("uploadImageNative", mapOf("filePath" to "/no/such/image.jpg", "imageType" to "1")).map
        assertEquals("file not found", missing["message"])
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun largeImageArrivesRecompressedUnder900KiB() {
        // 560 × 560 random RGB pixels are 940_800 raw bytes, about 919 KiB, and PNG cannot shrink
        // random data. The seeded file therefore lands between 900 KiB and 2 MiB, above the upload
        // limit.
        val picture = BufferedImage(560, 560, BufferedImage.TYPE_INT_RGB)
        val random = Random(7)
        for (x in 0 until 560) for (y in 0 until 560) picture.setRGB(x, y, random.nextInt())
        val image = File.createTempFile("background", ".png").apply { ImageIO.write(picture, "png", this) }
        assertTrue(image.length() in 900L * 1024..2L * 1024 * 1024)

        connect()
        val request = instrumentReceives {
            val answer = p2p("uploadImageNative", mapOf("filePath" to image.path, "imageType" to "2")).map
            assertEquals("上传成功（图片已自动压缩）", answer["message"])
        }
        // The upload reports automatic compression and the stored size is at most 900 KiB, with
        // type "2" passed unchanged.
        assertTrue(request.getLong("size") <= 900 * 1024)
        assertEquals("2", request.getString("image_type"))
    }

    @Test
    fun audioReachesTheInstrumentWithItsId() {
        val audio = file(".mp3", ByteArray(2048) { (it * 7).toByte() })
        // An empty audio id is refused with INVALID_ARGUMENT even before connecting. After
        // connecting, the id "7" and the 2_048-byte size reach the instrument.
        assertEquals("INVALID_ARGUMENT", p2p("uploadAudioNative", mapOf("filePath" to audio.path, "audioId" to "")).errorCode)
        connect()
        val request = instrumentReceives {
            assertEquals(true, p2p("uploadAudioNative", mapOf("filePath" to audio.path, "audioId" to "7")).map["success"])
        }
        assertEquals("7", request.getString("audio_id"))
        assertEquals(2048, request.getInt("size"))
    }

    @Test
    fun readyLinkIsReportedByRefreshProbesAndRebind() {
        // The HTTP probe fails before any connection. After connecting, refresh, TCP probe and
        // rebind all report a ready link, and releasing the data plane leaves the group formed.
        assertEquals(false, p2p("probeHttp8080").map["success"])
        connect()
        assertEquals(mapOf("uploading" to false), p2p("isUploading").value)
        val refreshed = p2p("refreshConnectionState").map
        assertEquals("tcp_connected", refreshed["stage"])
        assertEquals("192.168.49.1", refreshed["goIp"])
        assertEquals(true, p2p("probeTcpBound").map["bound"])
        assertEquals(true, p2p("retryBindP2pNetwork").map["networkBound"])
        assertEquals(false, p2p("getDeviceApiNative").map["success"])
        val released = p2p("releaseInstrumentDataPlane").map
        assertEquals(true, released["groupFormed"])
        assertTrue(ShadowP2pRadio.groupFormed)
        val recovered = p2p("recoverTimedOutP2pConnection").map
        assertEquals(true, recovered["success"])
        assertEquals(false, recovered["cancelled"])
    }

    @Test
    fun disconnectRemovesTheGroupAndCancelFindsItIdle() {
        connect()
        // Disconnecting with removeGroup tears the group down. The link reaches DISCONNECTED after
        // idling, and a later cancel or release reports that nothing was connected.
        val answer = p2p("disconnectP2p", mapOf("removeGroup" to true)).map
        assertEquals(true, answer["success"])
        assertEquals(true, answer["removeGroup"])
        assertFalse(ShadowP2pRadio.groupFormed)
        assertTrue(host.idleUntil { p2p("getConnectionState").map["link"] == "DISCONNECTED" })
        assertEquals(true, p2p("cancelP2pSession").map["alreadyDisconnected"])
        assertEquals(true, p2p("releaseP2p").map["alreadyDisconnected"])
    }

    @Test
    fun cancelDuringConnectAnswersTheWaitingCall() {
        // With the peer absent, connectPeer keeps waiting. After 1_000 ms a cancel succeeds, and
        // the waiting call is answered with stage cancelled.
        ShadowP2pRadio.present = false
        val waiting = host.dart.call(MainActivity.P2P_CHANNEL, "connectPeer", mapOf("deviceAddress" to mac))
        host.idleFor(1_000)
        assertEquals(true, p2p("cancelP2pSession").map["success"])
        assertEquals("cancelled", host.await(waiting).map["stage"])
    }

    @Test
    fun checkP2pEnvironmentReportsWifiOffFirst() {
        val app = RuntimeEnvironment.getApplication()
        val location = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertEquals(true, p2p("checkP2pEnvironment").map["ok"])
        (app.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = false
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val environment = p2p("checkP2pEnvironment").map
        assertEquals(false, environment["ok"])
        assertEquals("Wi-Fi 未开启", environment["message"])
        assertEquals(false, environment["locationEnabled"])
    }

    @Test
    fun externalAudioIsPausedUntilReleased() {
        val audio = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        // Pausing requests audio focus and releasing abandons it. A second release answers false,
        // and an unknown method answers not-implemented with a null value.
        assertEquals(true, p2p("pauseExternalAudio").value)
        assertNotNull(audio.lastAudioFocusRequest)
        assertEquals(true, p2p("releaseExternalAudio").value)
        assertNotNull(audio.lastAbandonedAudioFocusRequest)
        assertEquals(false, p2p("releaseExternalAudio").value)
        assertNull(p2p("noSuchMethod").value)
        assertTrue(p2p("noSuchMethod").notImplemented)
    }
}
