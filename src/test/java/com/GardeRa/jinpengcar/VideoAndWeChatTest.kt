/*
 * Tests two app paths under Robolectric. The first is the hardware-decode probe on the
 * jpapp/video_hwdec channel, fed by shadow extractor tracks and a shadow codec list. The second is
 * WXEntryActivity, which must finish and, when WeChat's SDK channel starts it with an auth
 * response, pass that response to Dart over the fluwx channel. Tracks and decoders are registered
 * before each probe call.
 */
package com.GardeRa.jinpengcar

import android.content.Intent
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Bundle
import com.GardeRa.jinpengcar.host.AppHost
import com.GardeRa.jinpengcar.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoAndWeChatTest {
    private val hwdec = "jpapp/video_hwdec"

    /**
     * CodecProfileLevel exposes public mutable fields, so the pair is set by assignment.
     */
    private fun level(profile: Int, level: Int) = CodecProfileLevel().also {
        it.profile = profile
        it.level = level
    }

    /**
     * The track is stored under the data source made from the URL, so the probe finds it by
     * opening that same URL; the sample bytes are empty.
     */
    private fun addTrack(url: String, format: MediaFormat) =
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(url), format, ByteArray(0))

    /**
     * Each decoder advertises one profile and level at 1920x1080 with a flexible YUV color format.
     * The software-only flag is always the opposite of hardware, so the two flags never disagree.
     */
    private fun addDecoder(name: String, mime: String, level: CodecProfileLevel, hardware: Boolean) {
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(mime, 1920, 1080))
            .setIsEncoder(false)
            .setProfileLevels(arrayOf(level))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(false)
                .setIsHardwareAccelerated(hardware)
                .setIsSoftwareOnly(!hardware)
                .setCapabilities(capabilities)
                .build(),
        )
    }

    @Test
    fun hardwareDecodeProbeAnswersFromTheMediaStack() {
        val host = AppHost()
        addTrack("https://cdn.example/avc.mp4", MediaFormat.createVideoFormat("video/avc", 1280, 720))
        addTrack("https://cdn.example/hevc.mp4", MediaFormat.createVideoFormat("video/hevc", 1280, 720))
        addTrack("https://cdn.example/voice.m4a", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2))
        val avcHigh = level(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel51)
        val hevcMain = level(CodecProfileLevel.HEVCProfileMain, CodecProfileLevel.HEVCMainTierLevel51)
        // Only the AVC decoder is hardware-accelerated. The HEVC one is software-only, so HEVC
        // answers false even though a decoder exists.
        addDecoder("c2.vendor.avc.decoder", "video/avc", avcHigh, hardware = true)
        addDecoder("c2.android.hevc.decoder", "video/hevc", hevcMain, hardware = false)

        // Without a url the probe fails with INVALID_ARGUMENT rather than reporting unsupported.
        assertEquals("INVALID_ARGUMENT", host.call(hwdec, "canHardwareDecode", mapOf<String, Any>()).errorCode)
        val avc = host.call(hwdec, "canHardwareDecode", mapOf("url" to "https://cdn.example/avc.mp4")).map
        assertEquals(true, avc["supported"])
        assertEquals(listOf("video/avc", 1280, 720), listOf(avc["mime"], avc["width"], avc["height"]))
        val hevc = host.call(hwdec, "canHardwareDecode", mapOf("url" to "https://cdn.example/hevc.mp4")).map
        assertEquals(false, hevc["supported"])
        val audio = host.call(hwdec, "canHardwareDecode", mapOf("url" to "https://cdn.example/voice.m4a")).map
        // With no video track, supported is present but null, so the answer is left open rather
        // than false, and reason says no_video_track.
        assertTrue(audio.containsKey("supported"))
        assertNull(audio["supported"])
        assertEquals("no_video_track", audio["reason"])
        // Methods other than canHardwareDecode fall through to notImplemented.
        assertTrue(host.call(hwdec, "isSupported", mapOf("url" to "https://cdn.example/avc.mp4")).notImplemented)
    }

    @Test
    fun entryActivityStartedWithoutWeChatFinishes() {
        val host = AppHost()
        // Started by a plain intent with no WeChat extras, the activity has nothing to handle and
        // is finishing right after create.
        val intent = Intent(host.activity, WXEntryActivity::class.java)
        assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, intent).create().get().isFinishing)
    }

    @Test
    fun weChatAuthResponseReachesDartAndFinishes() {
        val host = AppHost()
        // receive records each call and answers it with null; fluwx.single() later asserts that
        // exactly one call reached Dart.
        val fluwx = host.dart.receive("com.jarvanmo/fluwx")
        // WeChat answers the login through its SDK channel with the response's bundle.
        val app = host.activity.application
        val response = Bundle().apply {
            // toBundle writes the response's code and state into the bundle that send delivers.
            SendAuth.Resp().apply { code = "auth-code-1"; state = "login-7" }.toBundle(this)
            putString("wx_token_key", "com.tencent.mm.openapi.token")
        }
        // send starts an activity in targetPkgName, so the intent is taken from the shadow
        // application and used to build the entry activity.
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            bundle = response
            launchMode = 0
        })
        val started = shadowOf(app).nextStartedActivity
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, started).create().get()

        val call = fluwx.single()
        assertEquals("onAuthResponse", call.method)
        assertEquals("auth-code-1", call.argument<String>("code"))
        assertEquals("login-7", call.argument<String>("state"))
        // errCode 0 is the SDK's success code for the authorization.
        assertEquals(0, call.argument<Int>("errCode"))
        assertTrue(entry.isFinishing)
    }
}
