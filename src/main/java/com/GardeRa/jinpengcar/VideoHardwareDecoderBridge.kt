/*
 * Answers the Flutter call "canHardwareDecode" by opening the given url with MediaExtractor,
 * reading the first video track's mime, size, frame rate, profile and level, and asking
 * MediaCodecList whether a hardware decoder accepts them. register installs the channel handler.
 * probeAsync runs probe off the main thread under a time limit and posts the reply back on the
 * main looper. Every reply is a map with "supported" set to true, false or null, plus a "reason".
 * A null comes from unknown() whenever the probe cannot decide.
 */
package com.GardeRa.jinpengcar

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * 原生硬解码探测。
 *
 * 任一异常时返回 supported=null（unknown）。
 */
object VideoHardwareDecoderBridge {

  private const val TAG = "VideoHwdec"
  private const val CHANNEL = "jpapp/video_hwdec"
  /**
   * Upper bound for one probe, enforced by Future.get in probeAsync, because setDataSource on a
   * network url can block far longer.
   */
  private const val PROBE_TIMEOUT_SEC = 8L

  /**
   * Cached pool because each probe holds two threads at once: one waits with the timeout while the
   * other runs probe.
   */
  private val executor = Executors.newCachedThreadPool()
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Any method other than canHardwareDecode gets notImplemented. A missing or blank url is
   * rejected with INVALID_ARGUMENT before any probe starts.
   */
  fun register(messenger: BinaryMessenger) {
    MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
      if (call.method != "canHardwareDecode") {
        result.notImplemented()
        return@setMethodCallHandler
      }
      val url = call.argument<String>("url")
      if (url.isNullOrBlank()) {
        result.error("INVALID_ARGUMENT", "url is required", null)
        return@setMethodCallHandler
      }
      probeAsync(url, result)
    }
  }

  private fun probeAsync(url: String, result: MethodChannel.Result) {
    executor.execute {
      val response =
          try {
            // The inner submit lets this outer thread enforce the timeout. After a timeout the
            // inner task keeps running until probe returns, and its result is discarded.
            executor
                .submit(Callable { probe(url) })
                .get(PROBE_TIMEOUT_SEC, TimeUnit.SECONDS)
          } catch (e: Exception) {
            Log.w(TAG, "probe failed: ${e.javaClass.simpleName}")
            unknown(
                when (e) {
                  is TimeoutException -> "probe_timeout"
                  else -> "probe_failed"
                }
            )
          }
      // Every path ends in exactly one success on the main thread, so the probe path never reports
      // a channel error to Dart.
      mainHandler.post { result.success(response) }
    }
  }

  private fun probe(url: String): Map<String, Any?> {
    val extractor = MediaExtractor()
    try {
      val headers = mapOf("User-Agent" to "GardeRaCar/1.2.4")
      // Throws for an unreachable or unparsable source; probeAsync then reports that as
      // probe_failed.
      extractor.setDataSource(url, headers)

      val videoIndex = findVideoTrack(extractor) ?: return unknown("no_video_track")
      extractor.selectTrack(videoIndex)
      val format = extractor.getTrackFormat(videoIndex)
      val mime = format.getString(MediaFormat.KEY_MIME) ?: return unknown("no_mime")

      // Without both dimensions the capability check cannot run, so the answer is unknown rather
      // than false.
      if (!format.containsKey(MediaFormat.KEY_WIDTH) ||
        !format.containsKey(MediaFormat.KEY_HEIGHT)
      ) {
        return unknown("no_size")
      }
      val width = format.getInteger(MediaFormat.KEY_WIDTH)
      val height = format.getInteger(MediaFormat.KEY_HEIGHT)
      // A null frame rate makes hasHardwareDecoder check the size alone.
      val frameRate = readFrameRate(format)

      // Both values are optional. A null profile skips the profile check, and a null level accepts
      // any level of the matching profile.
      var profile: Int? = null
      var level: Int? = null
      if (format.containsKey(MediaFormat.KEY_PROFILE)) {
        profile = format.getInteger(MediaFormat.KEY_PROFILE)
      }
      if (format.containsKey(MediaFormat.KEY_LEVEL)) {
        level = format.getInteger(MediaFormat.KEY_LEVEL)
      }

      val supported = hasHardwareDecoder(mime, width, height, frameRate, profile, level)
      Log.d(
          TAG,
          "probe mime=$mime ${width}x$height fps=$frameRate profile=$profile level=$level supported=$supported",
      )
      return hashMapOf(
          "supported" to supported,
          "mime" to mime,
          "width" to width,
          "height" to height,
          "frameRate" to (frameRate ?: -1.0),
          "reason" to if (supported) "hardware_supported" else "hardware_unsupported",
      )
    } finally {
      // Release failures are swallowed so they cannot replace the value being returned or the
      // exception already leaving the try block.
      try {
        extractor.release()
      } catch (_: Exception) {}
    }
  }

  /**
   * Returns the index of the first track whose mime begins with "video/", skipping tracks that
   * have no mime. Returns null for an audio-only source.
   */
  private fun findVideoTrack(extractor: MediaExtractor): Int? {
    for (i in 0 until extractor.trackCount) {
      val mime =
          extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
      if (mime.startsWith("video/")) return i
    }
    return null
  }

  /**
   * The key can be stored as an int or a float depending on the container. getInteger throws on a
   * float entry (for example 29.97), which falls back to getFloat; null results if both reads
   * fail.
   */
  private fun readFrameRate(format: MediaFormat): Double? {
    if (!format.containsKey(MediaFormat.KEY_FRAME_RATE)) return null
    return try {
      format.getInteger(MediaFormat.KEY_FRAME_RATE).toDouble()
    } catch (_: Exception) {
      try {
        format.getFloat(MediaFormat.KEY_FRAME_RATE).toDouble()
      } catch (_: Exception) {
        null
      }
    }
  }

  /**
   * 枚举硬件视频解码器是否支持 mime/分辨率/帧率/Profile。
   * 不创建 MediaCodec。
   */
  private fun hasHardwareDecoder(
    mime: String,
    width: Int,
    height: Int,
    frameRate: Double?,
    profile: Int?,
    level: Int?,
  ): Boolean {
    // Returns true at the first hardware decoder that passes every check. A codec whose type or
    // capability query throws is skipped rather than failing the probe. Example: a 3840x2160 HEVC
    // stream yields false if every hardware HEVC decoder tops out at 1920x1080.
    val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
    for (info in list.codecInfos) {
      if (!isHardwareDecoder(info)) continue
      val types = try {
        info.supportedTypes
      } catch (_: Exception) {
        continue
      }
      val supportsMime = types.any { it.equals(mime, ignoreCase = true) }
      if (!supportsMime) continue

      val caps = try {
        info.getCapabilitiesForType(mime)
      } catch (_: Exception) {
        continue
      }
      if (profile != null && !supportsProfile(caps, profile, level)) continue

      val videoCaps = caps.videoCapabilities ?: continue
      val supported = try {
        // A missing or non-positive rate falls back to a size-only check.
        if (frameRate != null && frameRate > 0) {
          videoCaps.areSizeAndRateSupported(width, height, frameRate)
        } else {
          videoCaps.isSizeSupported(width, height)
        }
      } catch (_: Exception) {
        false
      }
      if (supported) return true
    }
    return false
  }

  private fun supportsProfile(
    caps: MediaCodecInfo.CodecCapabilities,
    profile: Int,
    level: Int?,
  ): Boolean {
    // A codec that reports no profile levels is treated as accepting any profile.
    val profileLevels = caps.profileLevels ?: return true
    if (profileLevels.isEmpty()) return true
    // Each entry gives a maximum level for a profile, so an entry of the same profile at or above
    // the stream's level qualifies. This relies on the level constants growing with the level.
    return profileLevels.any { item ->
      item.profile == profile && (level == null || item.level >= level)
    }
  }

  /** 软件解码器不视为硬解。 */
  @Suppress("DEPRECATION")
  private fun isHardwareDecoder(info: MediaCodecInfo): Boolean {
    // From Android Q the codec's own flags decide. Earlier releases match the name against the
    // platform's software codec patterns, and any name outside them counts as hardware.
    if (info.isEncoder) return false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return info.isHardwareAccelerated && !info.isSoftwareOnly
    }
    val name = info.name.lowercase()
    val isKnownSw =
        name.startsWith("omx.google.") ||
            name.startsWith("c2.android.") ||
            name.contains(".sw.") ||
            name.contains("software")
    return !isKnownSw
  }

  /**
   * The unknown result carries only supported and reason, so Dart must not expect mime or size in
   * it.
   */
  private fun unknown(reason: String): Map<String, Any?> =
      hashMapOf("supported" to null, "reason" to reason)
}
