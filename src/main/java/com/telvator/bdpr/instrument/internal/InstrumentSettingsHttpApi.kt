/*
 * Sends instrument settings over HTTP to a device on a P2P link: logo and background image
 * uploads, audio file uploads and ambient light colour. Each public entry first calls
 * ensureConnectedOrFail, which reads ConnectionProvider and builds a per-call OkHttpClient bound
 * to the P2P socket factory. It then validates and reads input on the calling thread, builds a
 * request tagged with a trace id and enqueues it. Responses pass through handleTextResponse, which
 * reads the body and hands it to a per-action lambda that decides confirmation. Results reach
 * callers through postSuccess/postFailure on the main looper; the EvInstrumentResultCallback
 * overloads adapt to EvInstrumentSettingCallback.
 */
package com.telvator.bdpr.instrument.internal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Log

import com.telvator.bdpr.instrument.EvAmbientLightConfig
import com.telvator.bdpr.instrument.EvInstrumentResultCallback
import com.telvator.bdpr.instrument.EvInstrumentSettingCallback
import com.telvator.bdpr.instrument.EvInstrumentSettingResult

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.Proxy
import java.util.concurrent.TimeUnit

import javax.net.SocketFactory

import kotlin.math.sqrt

import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import okio.BufferedSink

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state of its own; every call resolves its endpoint afresh from
 * connectionProvider, so a reconnect between calls is picked up on the next call.
 */
internal class InstrumentSettingsHttpApi(
    private val connectionProvider: ConnectionProvider,
) {
    companion object {
        private const val TAG = "EvInstrumentSettings"
        /**
         * User-facing message posted only when an image body was written completely but the
         * connection closed before any HTTP response arrived.
         */
        const val INSTRUMENT_DECODE_MEMORY_HINT =
            "图片已完整发送，但仪表未确认结果。请查看仪表是否已更换；若未更换，多为仪表内存不足导致解码失败，请将仪表断电重启后重试"
        /**
         * 1024 * 1024 = 1,048,576 bytes, compared against the raw bytes read from the Uri; the
         * label below must be kept in step with it because it is shown to the user.
         */
        const val MAX_AUDIO_UPLOAD_FILE_BYTES = 1024 * 1024
        const val MAX_AUDIO_UPLOAD_FILE_LABEL = "1MB"
        /**
         * 2 * 1024 * 1024 = 2,097,152 bytes, a ceiling on the original image before any
         * compression; larger files are rejected without being decoded.
         */
        const val MAX_IMAGE_UPLOAD_FILE_BYTES = 2 * 1024 * 1024
        const val MAX_IMAGE_UPLOAD_FILE_LABEL = "2MB"
        /**
         * These timeouts apply to the base client and are inherited by each per-call P2P client,
         * which adds a 210-second whole-call timeout on top.
         */
        private const val UPLOAD_CONNECT_TIMEOUT_SECONDS = 15L
        private const val UPLOAD_WRITE_TIMEOUT_SECONDS = 180L
        private const val UPLOAD_READ_TIMEOUT_SECONDS = 180L
        /**
         * Sent as the "image_type" form field, so these numbers are part of the request format the
         * instrument receives.
         */
        private const val IMAGE_TYPE_LOGO = 1
        private const val IMAGE_TYPE_BACKGROUND = 2
        /**
         * 900 * 1024 = 921,600 bytes is the largest image actually sent; originals at or below it
         * go out unchanged, larger ones are re-encoded and downscaled until they fit.
         */
        private const val MAX_IMAGE_HTTP_FILE_BYTES = 900 * 1024
        /**
         * Bounds for the per-round downscale ratio, so each round shrinks each side to between 50%
         * and 90% of its current length.
         */
        private const val MAX_IMAGE_SCALE_STEP = 0.9
        private const val MIN_IMAGE_SCALE_STEP = 0.5
        /**
         * Number of compress-then-resize rounds before prepareImageForInstrument gives up and
         * returns null.
         */
        private const val MAX_IMAGE_OPTIMIZE_STEPS = 8
        /**
         * JPEG qualities tried from highest to lowest; compressBitmap stops at the first one whose
         * output fits MAX_IMAGE_HTTP_FILE_BYTES.
         */
        private val IMAGE_JPEG_QUALITIES = intArrayOf(90, 84, 78, 72, 66, 60, 54, 48)
        /**
         * Used by postSuccess/postFailure so callbacks always run on the main thread, even when
         * posted from OkHttp worker threads.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Shared base client; the per-call clients made with newBuilder share its dispatcher and
         * event listener factory, but each replaces the socket factory and connection pool.
         */
        private val httpClient: OkHttpClient = OkHttpClient.Builder()
            .eventListenerFactory { call -> EvSettingsHttpDiagnostics(call) }
            .connectTimeout(UPLOAD_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(UPLOAD_WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(UPLOAD_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Logo uploads always request transient audio focus while the request is in flight.
     */
    fun uploadLogo(context: Context, fileUri: Uri, callback: EvInstrumentSettingCallback) {
        uploadImage(
            context = context,
            fileUri = fileUri,
            imageType = IMAGE_TYPE_LOGO,
            callback = callback,
            pauseExternalAudio = true,
        )
    }

    /**
     * Adapter overload: the result callback only receives the success flag and message.
     */
    fun uploadLogo(context: Context, fileUri: Uri, callback: EvInstrumentResultCallback) {
        uploadLogo(context, fileUri, callback.toSettingCallback())
    }

    /**
     * Same flow as uploadLogo, differing only in the image_type value sent and the labels used in
     * messages.
     */
    fun uploadBackgroundImage(
        context: Context,
        fileUri: Uri,
        callback: EvInstrumentSettingCallback,
    ) {
        uploadImage(
            context = context,
            fileUri = fileUri,
            imageType = IMAGE_TYPE_BACKGROUND,
            callback = callback,
            pauseExternalAudio = true,
        )
    }

    /**
     * Adapter overload for the boolean-plus-message callback.
     */
    fun uploadBackgroundImage(
        context: Context,
        fileUri: Uri,
        callback: EvInstrumentResultCallback,
    ) {
        uploadBackgroundImage(context, fileUri, callback.toSettingCallback())
    }

    /**
     * Runs the connection check, MIME check, full file read and size check synchronously on the
     * caller's thread, then enqueues a multipart POST with "audio_id" and "file" parts. Each
     * rejection posts a failure and returns before any request is made.
     */
    fun uploadAudioFile(
        context: Context,
        fileUri: Uri,
        audioId: String,
        callback: EvInstrumentSettingCallback,
    ) {
        val endpoint = ensureConnectedOrFail(callback) ?: return
        val baseUrl = endpoint.baseUrl
        val traceId = EvAppDebugLogger.newTraceId(prefix = "instrument-upload-audio")
        val startedAt = System.currentTimeMillis()
        // When the content resolver reports no type, the file is assumed to be MP3.
        val mime = context.contentResolver.getType(fileUri) ?: "audio/mpeg"
        // A plain substring test: any type containing "audio", "mp3" or "wav" passes, for example
        // "audio/x-wav" or "audio/mpeg". A type such as "application/octet-stream" is rejected
        // whatever the file holds.
        if (!mime.contains("audio") && !mime.contains("mp3") && !mime.contains("wav")) {
            reportDebugLog(
                level = "WARN",
                eventName = "instrument_audio_upload_rejected",
                message = "音频格式不支持",
                traceId = traceId,
                context = mapOf("mime" to mime, "audioId" to audioId),
            )
            postFailure(callback, "仅支持 MP3/WAV 音频", traceId = traceId)
            return
        }

        // Falls back to a millisecond-stamped name with an .mp3 extension when the provider has no
        // display name.
        val fileName = queryDisplayName(context, fileUri) ?: "audio_${System.currentTimeMillis()}.mp3"
        val bytes = readUriBytes(context, fileUri)
        // A null result means the stream could not be opened or read; an empty file is treated the
        // same way.
        if (bytes == null || bytes.isEmpty()) {
            reportDebugLog(
                level = "ERROR",
                eventName = "instrument_audio_read_failed",
                message = "读取音频文件失败",
                traceId = traceId,
                context = mapOf("fileName" to fileName, "mime" to mime, "audioId" to audioId),
            )
            postFailure(callback, "读取音频文件失败", traceId = traceId)
            return
        }
        // The comparison is strict, so a file of exactly 1,048,576 bytes is accepted.
        if (bytes.size > MAX_AUDIO_UPLOAD_FILE_BYTES) {
            reportDebugLog(
                level = "WARN",
                eventName = "instrument_audio_upload_rejected",
                message = "音频文件超过大小限制",
                traceId = traceId,
                context = mapOf(
                    "fileName" to fileName,
                    "mime" to mime,
                    "sizeBytes" to bytes.size,
                    "maxBytes" to MAX_AUDIO_UPLOAD_FILE_BYTES,
                    "audioId" to audioId,
                ),
            )
            postFailure(callback, "音频文件过大，请选择 ≤${MAX_AUDIO_UPLOAD_FILE_LABEL} 文件", traceId = traceId)
            return
        }

        // The whole file is held in memory as a byte array request body, with the resolver's MIME
        // type as the part content type; an unparseable type yields a part with no content type.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("audio_id", audioId)
            .addFormDataPart(
                "file",
                fileName,
                bytes.toRequestBody(mime.toMediaTypeOrNull()),
            )
            .build()

        // The trace id is attached under the EvHttpTrace class key, so anything holding the
        // request can look it up by that class.
        val request = Request.Builder()
            .url("$baseUrl/api/upload/audio")
            .tag(EvHttpTrace::class.java, EvHttpTrace(traceId))
            .post(body)
            .build()

        Log.i(TAG, "uploadAudioFile: url=${request.url}, size=${bytes.size}, fileName=$fileName")
        reportDebugLog(
            level = "INFO",
            eventName = "instrument_audio_upload_start",
            message = "开始上传仪表音频",
            traceId = traceId,
            apiUrl = request.url.toString(),
            context = mapOf(
                "audioId" to audioId,
                "fileName" to fileName,
                "mime" to mime,
                "sizeBytes" to bytes.size,
            ),
        )
        // enqueue runs the call on OkHttp's dispatcher threads; both callbacks below run there,
        // which is why results are posted to the main handler instead of being invoked directly.
        endpoint.httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "uploadAudioFile: failed url=${request.url} msg=${e.message}", e)
                reportDebugLog(
                    level = "ERROR",
                    eventName = "instrument_audio_upload_failed",
                    message = "上传仪表音频请求失败",
                    traceId = traceId,
                    apiUrl = request.url.toString(),
                    durationMs = System.currentTimeMillis() - startedAt,
                    throwable = e,
                    context = mapOf(
                        "audioId" to audioId,
                        "fileName" to fileName,
                        "mime" to mime,
                        "sizeBytes" to bytes.size,
                    ),
                )
                // Transport failures carry the exception message, or a generic network text when
                // it is null.
                postFailure(callback, "上传失败：${e.message ?: "网络异常"}", traceId = traceId)
            }

            override fun onResponse(call: Call, response: Response) {
                // handleTextResponse closes the response and calls this lambda only if the body
                // was read successfully.
                handleTextResponse(
                    action = "uploadAudioFile",
                    req = request,
                    response = response,
                    callback = callback,
                    traceId = traceId,
                    failurePrefix = "上传失败",
                ) { httpResponse, text ->
                    val confirmed = InstrumentHttpConfirmation.isConfirmed(httpResponse.code, text)
                    // The response body is cut to 1000 characters before logging, to keep log
                    // entries bounded.
                    reportDebugLog(
                        level = if (confirmed) "INFO" else "ERROR",
                        eventName = "instrument_audio_upload_response",
                        message = if (confirmed) "仪表音频上传成功" else "仪表音频上传失败",
                        traceId = traceId,
                        apiUrl = request.url.toString(),
                        httpStatus = httpResponse.code,
                        durationMs = System.currentTimeMillis() - startedAt,
                        context = mapOf(
                            "audioId" to audioId,
                            "fileName" to fileName,
                            "mime" to mime,
                            "sizeBytes" to bytes.size,
                            "responseBody" to text.take(1000),
                        ),
                    )
                    // Success depends on InstrumentHttpConfirmation reading both status and body,
                    // so a 2xx response without the expected confirmation still goes to the
                    // failure path.
                    if (confirmed) {
                        postSuccess(callback, "上传成功", httpResponse.code, text, traceId)
                    } else {
                        postFailure(
                            callback,
                            failureMessage("上传失败", httpResponse, text),
                            httpResponse.code,
                            text,
                            traceId,
                        )
                    }
                }
            }
        })
    }

    fun uploadAudioFile(
        context: Context,
        fileUri: Uri,
        audioId: String,
        callback: EvInstrumentResultCallback,
    ) {
        uploadAudioFile(context, fileUri, audioId, callback.toSettingCallback())
    }

    /**
     * Clamps the config, hand-builds a small JSON object and POSTs it to /api/ambientlight.
     * Confirmation uses isAmbientConfirmed rather than the check used for uploads.
     */
    fun setAmbientLight(config: EvAmbientLightConfig, callback: EvInstrumentSettingCallback) {
        val endpoint = ensureConnectedOrFail(callback) ?: return
        val baseUrl = endpoint.baseUrl
        val traceId = EvAppDebugLogger.newTraceId(prefix = "instrument-ambient-light")
        val startedAt = System.currentTimeMillis()
        // Out-of-range values are clamped rather than rejected, e.g. red=300 becomes 255 and
        // brightness=-5 becomes 0.
        val normalized = config.normalized()
        // Built by string template, which needs no escaping because every field is an Int; (255,
        // 0, 128, 50) gives {"r":255,"g":0,"b":128,"brightness":50}.
        val json =
            """{"r":${normalized.red},"g":${normalized.green},"b":${normalized.blue},"brightness":${normalized.brightness}}"""
        val request = Request.Builder()
            .url("$baseUrl/api/ambientlight")
            .tag(EvHttpTrace::class.java, EvHttpTrace(traceId))
            .post(
                json.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()),
            )
            .build()

        Log.i(
            TAG,
            "setAmbientLight: url=${request.url}, rgb=(${normalized.red},${normalized.green},${normalized.blue}), brightness=${normalized.brightness}",
        )
        reportDebugLog(
            level = "INFO",
            eventName = "instrument_ambient_light_start",
            message = "开始设置仪表氛围灯",
            traceId = traceId,
            apiUrl = request.url.toString(),
            context = mapOf(
                "r" to normalized.red,
                "g" to normalized.green,
                "b" to normalized.blue,
                "brightness" to normalized.brightness,
            ),
        )

        // Same asynchronous pattern as the audio upload: failures and responses arrive on a
        // dispatcher thread and are posted to the main thread.
        endpoint.httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "setAmbientLight: failed url=${request.url} msg=${e.message}", e)
                reportDebugLog(
                    level = "ERROR",
                    eventName = "instrument_ambient_light_failed",
                    message = "设置仪表氛围灯请求失败",
                    traceId = traceId,
                    apiUrl = request.url.toString(),
                    durationMs = System.currentTimeMillis() - startedAt,
                    throwable = e,
                    context = mapOf(
                        "r" to normalized.red,
                        "g" to normalized.green,
                        "b" to normalized.blue,
                        "brightness" to normalized.brightness,
                    ),
                )
                postFailure(callback, "设置失败：${e.message ?: "网络异常"}", traceId = traceId)
            }

            override fun onResponse(call: Call, response: Response) {
                handleTextResponse(
                    action = "setAmbientLight",
                    req = request,
                    response = response,
                    callback = callback,
                    traceId = traceId,
                    failurePrefix = "设置失败",
                ) { httpResponse, text ->
                    val confirmed = InstrumentHttpConfirmation.isAmbientConfirmed(httpResponse.code, text)
                    // The exact request JSON is logged alongside the response so a rejected
                    // setting can be matched with what was sent.
                    reportDebugLog(
                        level = if (confirmed) "INFO" else "ERROR",
                        eventName = "instrument_ambient_light_response",
                        message = if (confirmed) "仪表氛围灯设置成功" else "仪表氛围灯设置失败",
                        traceId = traceId,
                        apiUrl = request.url.toString(),
                        httpStatus = httpResponse.code,
                        durationMs = System.currentTimeMillis() - startedAt,
                        context = mapOf(
                            "r" to normalized.red,
                            "g" to normalized.green,
                            "b" to normalized.blue,
                            "brightness" to normalized.brightness,
                            "requestBody" to json,
                            "responseBody" to text.take(1000),
                        ),
                    )
                    // Ambient light confirmation is judged by its own rule, separate from the
                    // check used for file uploads.
                    if (confirmed) {
                        postSuccess(callback, "设置成功", httpResponse.code, text, traceId)
                    } else {
                        postFailure(
                            callback,
                            failureMessage("设置失败", httpResponse, text),
                            httpResponse.code,
                            text,
                            traceId,
                        )
                    }
                }
            }
        })
    }

    fun setAmbientLight(config: EvAmbientLightConfig, callback: EvInstrumentResultCallback) {
        setAmbientLight(config, callback.toSettingCallback())
    }

    /**
     * Convenience overloads build a config from raw ints; clamping happens later in the main
     * overload, so these pass values through unchanged.
     */
    fun setAmbientLight(
        red: Int,
        green: Int,
        blue: Int,
        brightness: Int,
        callback: EvInstrumentSettingCallback,
    ) {
        setAmbientLight(EvAmbientLightConfig(red, green, blue, brightness), callback)
    }

    fun setAmbientLight(
        red: Int,
        green: Int,
        blue: Int,
        brightness: Int,
        callback: EvInstrumentResultCallback,
    ) {
        setAmbientLight(EvAmbientLightConfig(red, green, blue, brightness), callback.toSettingCallback())
    }

    /**
     * Returns the provider's display name, or null when the query returns no cursor, the cursor is
     * empty, the column is absent, or anything throws. The cursor is closed by use on every path.
     */
    fun queryDisplayName(context: Context, uri: Uri): String? {
        val projection = arrayOf(OpenableColumns.DISPLAY_NAME)
        return try {
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // getColumnIndex returns -1 when the provider did not include the requested
                    // column.
                    if (idx >= 0) cursor.getString(idx) else null
                } else {
                    null
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The shared image pipeline: connection check, format check, full read, size check against 2
     * MiB, then optional recompression to fit 900 KiB. After that it takes audio focus, wraps the
     * multipart body for completion tracking and enqueues. Any earlier rejection returns before
     * audio focus is taken.
     */
    private fun uploadImage(
        context: Context,
        fileUri: Uri,
        imageType: Int,
        callback: EvInstrumentSettingCallback,
        pauseExternalAudio: Boolean,
    ) {
        val endpoint = ensureConnectedOrFail(callback) ?: return
        val baseUrl = endpoint.baseUrl
        val traceId = EvAppDebugLogger.newTraceId(prefix = "instrument-upload-image")
        val startedAt = System.currentTimeMillis()
        val contentResolver = context.contentResolver
        val imageTypeLabel = imageTypeLabel(imageType)
        // Any image type other than background is named "logo" in fallback file names.
        val imageTypeName = when (imageType) {
            IMAGE_TYPE_BACKGROUND -> "background"
            else -> "logo"
        }
        // A missing or blank type from the resolver is assumed to be JPEG, so the extension check
        // below is then what decides for non-JPEG files.
        val mime = contentResolver.getType(fileUri)?.trim().orEmpty().ifBlank { "image/jpeg" }
        val originalFileName = queryDisplayName(context, fileUri)
            ?: "${imageTypeName}_${System.currentTimeMillis()}.jpg"

        // Accepted when either the MIME type or the file name says JPEG/PNG; both must fail for a
        // rejection.
        if (!isSupportedImageFile(mime, originalFileName)) {
            reportDebugLog(
                level = "WARN",
                eventName = "instrument_image_upload_rejected",
                message = "$imageTypeLabel 格式不支持",
                traceId = traceId,
                context = mapOf("imageType" to imageType, "fileName" to originalFileName, "mime" to mime),
            )
            postFailure(callback, "仅支持 JPEG/PNG 图片", traceId = traceId)
            return
        }

        // The whole file is read into memory before the size limit is checked.
        val originalBytes = readUriBytes(context, fileUri)
        if (originalBytes == null || originalBytes.isEmpty()) {
            reportDebugLog(
                level = "ERROR",
                eventName = "instrument_image_read_failed",
                message = "读取$imageTypeLabel 文件失败",
                traceId = traceId,
                context = mapOf("imageType" to imageType, "fileName" to originalFileName, "mime" to mime),
            )
            postFailure(callback, "读取图片失败", traceId = traceId)
            return
        }
        // Strictly greater than, so an image of exactly 2,097,152 bytes continues to preparation.
        if (originalBytes.size > MAX_IMAGE_UPLOAD_FILE_BYTES) {
            reportDebugLog(
                level = "WARN",
                eventName = "instrument_image_upload_rejected",
                message = "$imageTypeLabel 文件超过大小限制",
                traceId = traceId,
                context = mapOf(
                    "imageType" to imageType,
                    "fileName" to originalFileName,
                    "mime" to mime,
                    "sizeBytes" to originalBytes.size,
                    "maxBytes" to MAX_IMAGE_UPLOAD_FILE_BYTES,
                ),
            )
            postFailure(callback, "$imageTypeLabel 文件过大，请选择 ≤$MAX_IMAGE_UPLOAD_FILE_LABEL 图片", traceId = traceId)
            return
        }

        // Either returns the original bytes untouched (small enough) or a re-encoded, possibly
        // downscaled copy with an adjusted name and MIME type.
        val prepared = prepareImageForInstrument(
            originalBytes = originalBytes,
            originalFileName = originalFileName,
            originalMime = mime,
        )
        // Null covers both an undecodable image and one that still exceeds 921,600 bytes after all
        // resize rounds.
        if (prepared == null) {
            reportDebugLog(
                level = "ERROR",
                eventName = "instrument_image_prepare_failed",
                message = "$imageTypeLabel 压缩处理失败",
                traceId = traceId,
                context = mapOf(
                    "imageType" to imageType,
                    "fileName" to originalFileName,
                    "mime" to mime,
                    "sizeBytes" to originalBytes.size,
                ),
            )
            postFailure(callback, "图片处理失败，请换一张图片后重试", traceId = traceId)
            return
        }

        val bytes = prepared.bytes
        val fileName = prepared.fileName
        val uploadMime = prepared.mime
        // Focus is requested only now, after all synchronous rejections, so no early-return path
        // leaves focus held; both enqueue callbacks release it.
        val focusController = if (pauseExternalAudio) {
            ExternalAudioFocusController(context.applicationContext).also { it.pauseOtherMusic() }
        } else {
            null
        }
        // The wrapper records whether the multipart body was written in full, which onFailure uses
        // to tell a dropped upload from one the instrument received but never answered.
        val requestBody = TrackingRequestBody(
            MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image_type", imageType.toString())
                .addFormDataPart(
                    "file",
                    fileName,
                    bytes.toRequestBody(uploadMime.toMediaTypeOrNull()),
                )
                .build(),
        )

        val request = Request.Builder()
            .url("$baseUrl/api/upload/image")
            .tag(EvHttpTrace::class.java, EvHttpTrace(traceId))
            .post(requestBody)
            .build()

        Log.i(TAG, "uploadImage: url=${request.url}, imageType=$imageType, size=${bytes.size}, fileName=$fileName")
        reportDebugLog(
            level = "INFO",
            eventName = "instrument_image_upload_start",
            message = "开始上传仪表$imageTypeLabel",
            traceId = traceId,
            apiUrl = request.url.toString(),
            context = mapOf(
                "imageType" to imageType,
                "fileName" to fileName,
                "mime" to uploadMime,
                "sizeBytes" to bytes.size,
                "originalSizeBytes" to originalBytes.size,
                "optimized" to prepared.optimized,
                "p2pLocalAddress" to endpoint.localAddress,
                "p2pSocketBound" to true,
            ),
        )
        // The multipart body is sent once per call, because the per-call client has connection
        // retries disabled.
        endpoint.httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Released before any branching, so focus is given back on both failure branches.
                focusController?.release()
                // Both conditions must hold: the body finished writing and the failure looks like
                // a connection closed with no response (EOF or "unexpected end of stream"). Only
                // then is the decode-memory hint shown instead of the raw error.
                if (requestBody.completed && e.isEmptyHttpResponse()) {
                    Log.w(
                        TAG,
                        "uploadImage: request completed but instrument returned empty response url=${request.url} imageType=$imageType size=${bytes.size}",
                    )
                    reportDebugLog(
                        level = "WARN",
                        eventName = "instrument_image_upload_empty_response",
                        message = "图片已完整发送，但仪表固件未返回 HTTP 确认",
                        traceId = traceId,
                        apiUrl = request.url.toString(),
                        durationMs = System.currentTimeMillis() - startedAt,
                        throwable = e,
                        context = mapOf(
                            "imageType" to imageType,
                            "fileName" to fileName,
                            "mime" to uploadMime,
                            "sizeBytes" to bytes.size,
                            "originalSizeBytes" to originalBytes.size,
                            "optimized" to prepared.optimized,
                            "requestBodyCompleted" to true,
                            "p2pLocalAddress" to endpoint.localAddress,
                            "p2pSocketBound" to true,
                        ),
                    )
                    postFailure(
                        callback,
                        INSTRUMENT_DECODE_MEMORY_HINT,
                        traceId = traceId,
                    )
                    return
                }
                // Any other transport failure, including one during body upload, takes the generic
                // path.
                Log.e(
                    TAG,
                    "uploadImage: failed url=${request.url} imageType=$imageType msg=${e.message}",
                    e,
                )
                reportDebugLog(
                    level = "ERROR",
                    eventName = "instrument_image_upload_failed",
                    message = "上传仪表$imageTypeLabel 请求失败",
                    traceId = traceId,
                    apiUrl = request.url.toString(),
                    durationMs = System.currentTimeMillis() - startedAt,
                    throwable = e,
                    context = mapOf(
                        "imageType" to imageType,
                        "fileName" to fileName,
                        "mime" to uploadMime,
                        "sizeBytes" to bytes.size,
                        "originalSizeBytes" to originalBytes.size,
                        "optimized" to prepared.optimized,
                        "p2pLocalAddress" to endpoint.localAddress,
                        "p2pSocketBound" to true,
                    ),
                )
                postFailure(callback, "上传失败：${e.message ?: "网络异常"}", traceId = traceId)
            }

            override fun onResponse(call: Call, response: Response) {
                // Focus is released as soon as headers arrive, before the body is read.
                focusController?.release()
                handleTextResponse(
                    action = "uploadImage",
                    req = request,
                    response = response,
                    callback = callback,
                    traceId = traceId,
                    failurePrefix = "上传失败",
                ) { httpResponse, text ->
                    val confirmed = InstrumentHttpConfirmation.isConfirmed(httpResponse.code, text)
                    val messageText = if (confirmed) {
                        "仪表${imageTypeLabel} 上传成功"
                    } else {
                        "仪表${imageTypeLabel} 上传失败"
                    }
                    reportDebugLog(
                        level = if (confirmed) "INFO" else "ERROR",
                        eventName = "instrument_image_upload_response",
                        message = messageText,
                        traceId = traceId,
                        apiUrl = request.url.toString(),
                        httpStatus = httpResponse.code,
                        durationMs = System.currentTimeMillis() - startedAt,
                        context = mapOf(
                            "imageType" to imageType,
                            "fileName" to fileName,
                            "mime" to uploadMime,
                            "sizeBytes" to bytes.size,
                            "originalSizeBytes" to originalBytes.size,
                            "optimized" to prepared.optimized,
                            "p2pLocalAddress" to endpoint.localAddress,
                            "p2pSocketBound" to true,
                            "responseBody" to text.take(1000),
                        ),
                    )
                    if (confirmed) {
                        // When the image was re-encoded, the success message says it was
                        // compressed automatically.
                        postSuccess(
                            callback,
                            if (prepared.optimized) "上传成功（图片已自动压缩）" else "上传成功",
                            httpResponse.code,
                            text,
                            traceId,
                        )
                    } else {
                        postFailure(
                            callback,
                            failureMessage("上传失败", httpResponse, text),
                            httpResponse.code,
                            text,
                            traceId,
                        )
                    }
                }
            }
        })
    }

    private fun ensureConnectedOrFail(callback: EvInstrumentSettingCallback): ConnectedEndpoint? {
        val serverIp = connectionProvider.groupOwnerIp()?.trim().orEmpty()
        val baseUrl = if (serverIp.isBlank()) null else "http://$serverIp:8080"
        // A blank IP leaves baseUrl null, so this single check covers both "not connected" and "no
        // group owner address".
        if (!connectionProvider.isConnected() || baseUrl.isNullOrBlank()) {
            Log.w(TAG, "ensureConnectedOrFail: rejected baseUrl=$baseUrl")
            reportDebugLog(
                level = "WARN",
                eventName = "instrument_settings_not_connected",
                message = "仪表设置操作被拒绝：所需连接未就绪",
            )
            postFailure(callback, "未连接仪表，请先完成 P2P 连接")
            return null
        }

        // The socket factory comes from the provider so sockets are created on the P2P network;
        // the local address is used only for logging here.
        val socketFactory = connectionProvider.p2pSocketFactory()
        val p2pLocalAddress = connectionProvider.p2pLocalAddress()
        if (socketFactory == null || p2pLocalAddress.isNullOrBlank()) {
            Log.w(
                TAG,
                "ensureConnectedOrFail: P2P socket unavailable baseUrl=$baseUrl local=$p2pLocalAddress",
            )
            reportDebugLog(
                level = "WARN",
                eventName = "instrument_settings_network_unavailable",
                message = "仪表设置操作被拒绝：P2P 网络不可用",
            )
            postFailure(callback, "P2P 网络未就绪，请重新连接仪表后重试")
            return null
        }

        // Each call gets a fresh client. The P2P socket factory binds sockets to that link;
        // retries and redirects are disabled so a request is never silently resent; callTimeout
        // caps the whole call at 210 s; a pool keeping zero idle connections means no socket is
        // reused between calls; NO_PROXY keeps traffic direct.
        val p2pClient = httpClient.newBuilder()
            .socketFactory(socketFactory)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(210, TimeUnit.SECONDS)
            .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
            .proxy(Proxy.NO_PROXY)
            .build()

        Log.i(TAG, "ensureConnectedOrFail: accepted baseUrl=$baseUrl p2pLocal=$p2pLocalAddress socketBound=true")
        // The local address is carried along only for debug-log context.
        return ConnectedEndpoint(
            baseUrl = baseUrl,
            localAddress = p2pLocalAddress,
            httpClient = p2pClient,
        )
    }

    /**
     * Requests transient audio focus with speech/navigation attributes for the duration of an
     * image upload, and gives it back on release. The no-op listener means focus changes during
     * the upload are ignored.
     */
    private class ExternalAudioFocusController(context: Context) {
        private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        private val focusChangeListener = AudioManager.OnAudioFocusChangeListener { }
        private var focusRequest: AudioFocusRequest? = null
        /**
         * Set only when focus was actually granted; release uses it so a denied request is never
         * abandoned.
         */
        private var hasFocus = false

        fun pauseOtherMusic() {
            // Makes repeated calls harmless while focus is held.
            if (hasFocus) return

            // On API 26+ the AudioFocusRequest object is kept because abandonAudioFocusRequest
            // needs the same instance.
            val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    )
                    .setOnAudioFocusChangeListener(focusChangeListener)
                    .build()
                focusRequest = request
                audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            } else {
                // Older API levels use the deprecated stream-based request, which is abandoned
                // later by listener identity.
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(
                    focusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            }
            // A denied request leaves hasFocus false, so the later release() call returns
            // immediately.
            hasFocus = granted
            Log.i(TAG, "pauseOtherMusic: granted=$granted")
        }

        fun release() {
            // Returns immediately if focus was never granted or has already been released, so
            // calling release from either enqueue callback twice is harmless.
            if (!hasFocus) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
                focusRequest = null
            } else {
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(focusChangeListener)
            }
            hasFocus = false
            Log.i(TAG, "release audio focus")
        }
    }

    /**
     * Closes the response on every path through use. A null body is read as an empty string. If
     * reading the body throws, it posts a failure itself and skips onParsed; otherwise it logs and
     * passes the text to onParsed, which then owns posting the result.
     */
    private fun handleTextResponse(
        action: String,
        req: Request,
        response: Response,
        callback: EvInstrumentSettingCallback,
        traceId: String,
        failurePrefix: String,
        onParsed: (Response, String) -> Unit,
    ) {
        response.use { httpResponse ->
            val bodyText = try {
                httpResponse.body?.string().orEmpty()
            } catch (e: IOException) {
                Log.e(
                    TAG,
                    "$action: failed reading response code=${httpResponse.code} url=${req.url} msg=${e.message}",
                    e,
                )
                reportDebugLog(
                    level = "ERROR",
                    eventName = "instrument_http_response_read_failed",
                    message = "$failurePrefix 响应体读取失败",
                    traceId = traceId,
                    apiUrl = req.url.toString(),
                    httpStatus = httpResponse.code,
                    throwable = e,
                    context = mapOf(
                        "action" to action,
                        "responseMessage" to httpResponse.message,
                        "contentLength" to httpResponse.body?.contentLength(),
                    ),
                )
                // For a 2xx status the read error itself is shown; for other statuses the message
                // is built from the status alone, since there is no body text.
                val displayMessage = if (httpResponse.isSuccessful) {
                    "$failurePrefix：${e.message ?: "响应异常"}"
                } else {
                    failureMessage(failurePrefix, httpResponse, "")
                }
                postFailure(callback, displayMessage, httpResponse.code, traceId = traceId)
                // Returns from the use block only, so the response is still closed.
                return@use
            }

            // Only the first 1000 characters go to logcat; onParsed still receives the full text.
            Log.i(TAG, "$action: response code=${httpResponse.code} url=${req.url} body=${bodyText.take(1000)}")
            onParsed(httpResponse, bodyText)
        }
    }

    /**
     * Maps a non-confirmed response to a user message. 413 gets a fixed "too large" text;
     * otherwise the status plus a server detail if one can be extracted. E.g. status 500 with body
     * {"msg":"busy"} gives "<prefix>：HTTP 500，busy".
     */
    private fun failureMessage(prefix: String, response: Response, text: String): String {
        if (response.code == 413) {
            return "$prefix：文件超过仪表接收限制（HTTP 413），请压缩后重试"
        }
        val detail = extractServerErrorDetail(text)
        // With no detail the reason phrase is used, and trim drops the trailing space when that
        // phrase is empty, e.g. "<prefix>：HTTP 500".
        return if (detail.isBlank()) {
            "$prefix：HTTP ${response.code} ${response.message}".trim()
        } else {
            "$prefix：HTTP ${response.code}，$detail"
        }
    }

    /**
     * Collapses all whitespace runs to single spaces, prefers a JSON error field when the body
     * parses as JSON, and caps the result at 180 characters plus "...".
     */
    private fun extractServerErrorDetail(text: String): String {
        val normalized = text
            .replace("\r", " ")
            .replace("\n", " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        if (normalized.isBlank()) return ""

        // A JSON body with none of the recognised keys falls through to the normalised raw text.
        parseJsonErrorDetail(normalized)?.let {
            return truncateForToast(it)
        }

        return truncateForToast(normalized)
    }

    /**
     * For an object, returns the first of message, msg, error, detail, reason, data whose value is
     * non-blank and not "null". Nested objects and arrays come back as JSON text, and a top-level
     * array is returned whole. Parse errors yield null through runCatching.
     */
    private fun parseJsonErrorDetail(text: String): String? {
        return runCatching {
            when {
                text.startsWith("{") -> {
                    val obj = JSONObject(text)
                    listOf("message", "msg", "error", "detail", "reason", "data")
                        .firstNotNullOfOrNull { key ->
                            val value = obj.opt(key) ?: return@firstNotNullOfOrNull null
                            // org.json's opt gives JSONObject.NULL for an explicit null, whose
                            // text is "null", hence the filter below; e.g.
                            // {"message":null,"error":"full"} yields "full".
                            when (value) {
                                is JSONObject -> value.toString()
                                is JSONArray -> value.toString()
                                else -> value.toString()
                            }.takeIf { it.isNotBlank() && it != "null" }
                        }
                }

                text.startsWith("[") -> JSONArray(text).toString()
                else -> null
            }
        }.getOrNull()
    }

    /**
     * Case-insensitive; either test suffices, e.g. MIME "application/octet-stream" with name
     * "pic.PNG" is accepted.
     */
    private fun isSupportedImageFile(mime: String, fileName: String): Boolean {
        val normalizedMime = mime.trim().lowercase()
        if (
            normalizedMime == "image/jpeg" ||
            normalizedMime == "image/jpg" ||
            normalizedMime == "image/png"
        ) {
            return true
        }
        val normalizedName = fileName.trim().lowercase()
        return normalizedName.endsWith(".jpg") ||
            normalizedName.endsWith(".jpeg") ||
            normalizedName.endsWith(".png")
    }

    /**
     * Leaves images at or under 921,600 bytes untouched. Larger ones are decoded, then up to 8
     * rounds run: compress, return if it fits, otherwise downscale by a size-derived ratio. Null
     * means decoding failed or no round fit.
     */
    private fun prepareImageForInstrument(
        originalBytes: ByteArray,
        originalFileName: String,
        originalMime: String,
    ): PreparedImage? {
        if (originalBytes.size <= MAX_IMAGE_HTTP_FILE_BYTES) {
            return PreparedImage(
                bytes = originalBytes,
                fileName = originalFileName,
                mime = originalMime,
                optimized = false,
            )
        }

        // runCatching turns any decode throwable into null, and BitmapFactory itself returns null
        // for data it cannot decode.
        val bitmap = runCatching {
            BitmapFactory.decodeByteArray(originalBytes, 0, originalBytes.size)
        }.getOrNull() ?: return null

        // PNG sources stay PNG to keep transparency; everything else, including files only
        // accepted by extension, is re-encoded as JPEG, and the name's extension is rewritten to
        // match.
        val isPng = originalMime.equals("image/png", ignoreCase = true) ||
            originalFileName.endsWith(".png", ignoreCase = true)
        val outputFormat = if (isPng) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        val outputMime = if (isPng) "image/png" else "image/jpeg"
        val outputFileName = replaceImageExtension(originalFileName, if (isPng) "png" else "jpg")

        var candidate = bitmap
        try {
            // Each round compresses the current candidate at all qualities before deciding to
            // shrink it, so resolution is only lost once quality reduction alone is not enough.
            repeat(MAX_IMAGE_OPTIMIZE_STEPS) {
                val compressed = compressBitmap(candidate, outputFormat)
                if (compressed != null && compressed.size <= MAX_IMAGE_HTTP_FILE_BYTES) {
                    return PreparedImage(
                        bytes = compressed,
                        fileName = outputFileName,
                        mime = outputMime,
                        optimized = true,
                    )
                }

                // Encoded size tracks pixel area, so the square root gives a per-side ratio. E.g.
                // 1,843,200 bytes gives 921,600/1,843,200 = 0.5, sqrt ≈ 0.707, so a 4000-px side
                // becomes 2828. For 1,000,000 bytes sqrt(0.92) ≈ 0.96 is clamped to 0.9.
                val linearScale = sqrt(
                    MAX_IMAGE_HTTP_FILE_BYTES.toDouble() / (compressed?.size ?: originalBytes.size),
                )
                val scaleRatio = linearScale
                    .coerceIn(MIN_IMAGE_SCALE_STEP, MAX_IMAGE_SCALE_STEP)

                // Never below 1 px, since createScaledBitmap rejects zero or negative dimensions.
                val nextWidth = (candidate.width * scaleRatio).toInt().coerceAtLeast(1)
                val nextHeight = (candidate.height * scaleRatio).toInt().coerceAtLeast(1)
                val resized = Bitmap.createScaledBitmap(candidate, nextWidth, nextHeight, true)
                // Frees the previous intermediate bitmap but never the decoded original (freed in
                // finally), and not when createScaledBitmap returned the same object because the
                // size was unchanged.
                if (candidate !== bitmap && candidate !== resized) {
                    candidate.recycle()
                }
                candidate = resized
            }
        } finally {
            // Frees the last intermediate and the original on every exit, including the early
            // return; returned bytes are already a separate array, so recycling is harmless to
            // them.
            if (candidate !== bitmap) {
                candidate.recycle()
            }
            bitmap.recycle()
        }

        // Reached only when all 8 rounds ran without any output under 921,600 bytes.
        return null
    }

    /**
     * Returns the first encoding within 921,600 bytes, otherwise the smallest one produced, or
     * null if every compress call failed. PNG is lossless, so a single pass is made for it; JPEG
     * walks the quality list from 90 down to 48.
     */
    private fun compressBitmap(bitmap: Bitmap, format: Bitmap.CompressFormat): ByteArray? {
        var smallest: ByteArray? = null
        val qualities = if (format == Bitmap.CompressFormat.PNG) {
            intArrayOf(100)
        } else {
            IMAGE_JPEG_QUALITIES
        }
        for (quality in qualities) {
            val output = ByteArrayOutputStream()
            if (!bitmap.compress(format, quality, output)) continue
            val encoded = output.toByteArray()
            if (smallest == null || encoded.size < smallest.size) {
                smallest = encoded
            }
            if (encoded.size <= MAX_IMAGE_HTTP_FILE_BYTES) {
                return encoded
            }
        }
        return smallest
    }

    /**
     * Drops everything after the last dot and appends the new extension. "photo.jpeg" gives
     * "photo.jpg", a name with no dot keeps its whole text ("logo" gives "logo.jpg"), and ".png"
     * gives "instrument_image.png".
     */
    private fun replaceImageExtension(fileName: String, extension: String): String {
        val withoutExtension = fileName.substringBeforeLast('.')
            .ifBlank { "instrument_image" }
        return "$withoutExtension.$extension"
    }

    // Walks the cause chain looking for a connection closed before any HTTP response arrived.
    private fun Throwable.isEmptyHttpResponse(): Boolean {
        var current: Throwable? = this
        while (current != null) {
            if (current is EOFException) {
                return true
            }
            // Matching on message text as well as type means an IOException carrying that phrase
            // counts even when no EOFException appears in the chain.
            if (current.message?.contains("unexpected end of stream", ignoreCase = true) == true) {
                return true
            }
            current = current.cause
        }
        return false
    }

    /**
     * Chinese label for background images and "Logo" for everything else, used in user and log
     * messages.
     */
    private fun imageTypeLabel(imageType: Int): String = when (imageType) {
        IMAGE_TYPE_BACKGROUND -> "背景图"
        else -> "Logo"
    }

    /**
     * Reads the whole stream into memory; returns null if the provider gives no stream or
     * opening/reading throws. The stream is closed by use.
     */
    private fun readUriBytes(context: Context, uri: Uri): ByteArray? {
        return try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                input.readBytes()
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Clamps colour channels to 0..255 and brightness to 0..100 via a copy, leaving the caller's
     * config unchanged.
     */
    private fun EvAmbientLightConfig.normalized(): EvAmbientLightConfig = copy(
        red = red.coerceIn(0, 255),
        green = green.coerceIn(0, 255),
        blue = blue.coerceIn(0, 255),
        brightness = brightness.coerceIn(0, 100),
    )

    /**
     * A 200-character text becomes its first 180 characters plus "...", 183 in total; text of 180
     * or fewer is returned as is.
     */
    private fun truncateForToast(text: String, maxLength: Int = 180): String {
        return if (text.length <= maxLength) {
            text
        } else {
            text.take(maxLength) + "..."
        }
    }

    /**
     * Maps onSuccess/onFailure to onResult(true/false, message); the status, body and trace id in
     * the result are not passed on.
     */
    private fun EvInstrumentResultCallback.toSettingCallback(): EvInstrumentSettingCallback {
        val resultCallback = this
        return object : EvInstrumentSettingCallback {
            override fun onSuccess(result: EvInstrumentSettingResult) {
                resultCallback.onResult(true, result.message)
            }

            override fun onFailure(result: EvInstrumentSettingResult) {
                resultCallback.onResult(false, result.message)
            }
        }
    }

    /**
     * Always posts, never calls inline, so even results produced synchronously inside a public
     * method reach the caller after that method has returned.
     */
    private fun postSuccess(
        callback: EvInstrumentSettingCallback,
        message: String,
        httpStatus: Int? = null,
        responseBody: String? = null,
        traceId: String? = null,
    ) {
        mainHandler.post {
            callback.onSuccess(
                EvInstrumentSettingResult(
                    success = true,
                    message = message,
                    httpStatus = httpStatus,
                    responseBody = responseBody,
                    traceId = traceId,
                ),
            )
        }
    }

    /**
     * Also used for precondition failures on the calling thread; the post keeps delivery
     * asynchronous and on the main thread in both cases.
     */
    private fun postFailure(
        callback: EvInstrumentSettingCallback,
        message: String,
        httpStatus: Int? = null,
        responseBody: String? = null,
        traceId: String? = null,
    ) {
        mainHandler.post {
            callback.onFailure(
                EvInstrumentSettingResult(
                    success = false,
                    message = message,
                    httpStatus = httpStatus,
                    responseBody = responseBody,
                    traceId = traceId,
                ),
            )
        }
    }

    /**
     * Merges the provider's diagnostic context with the call's own entries; on a key clash the
     * call's entry wins because the right-hand map takes precedence in Kotlin map addition.
     */
    private fun reportDebugLog(
        level: String,
        eventName: String,
        message: String,
        traceId: String? = null,
        apiUrl: String? = null,
        httpStatus: Int? = null,
        durationMs: Long? = null,
        throwable: Throwable? = null,
        context: Map<String, Any?> = emptyMap(),
    ) {
        // Every event from this class is reported under the same fixed page path.
        EvAppDebugLogger.report(
            level = level,
            eventName = eventName,
            message = message,
            traceId = traceId,
            pagePath = "/instrument/config",
            apiUrl = apiUrl,
            httpStatus = httpStatus,
            durationMs = durationMs,
            throwable = throwable,
            context = connectionProvider.diagnosticContext() + context,
        )
    }

    private class TrackingRequestBody(private val delegate: RequestBody) : RequestBody() {
        @Volatile
        var completed: Boolean = false
            private set

        override fun contentType() = delegate.contentType()

        override fun contentLength(): Long = delegate.contentLength()

        override fun isDuplex(): Boolean = delegate.isDuplex()

        override fun isOneShot(): Boolean = delegate.isOneShot()

        /**
         * If writing throws part-way, completed stays false, so onFailure treats the error as a
         * normal upload failure.
         */
        override fun writeTo(sink: BufferedSink) {
            delegate.writeTo(sink)
            completed = true
        }
    }

    /**
     * Per-call result of ensureConnectedOrFail: the base URL, the P2P local address for logs, and
     * the socket-bound client to use.
     */
    private data class ConnectedEndpoint(
        val baseUrl: String,
        val localAddress: String,
        val httpClient: OkHttpClient,
    )

    /**
     * Output of prepareImageForInstrument; optimized is true only when the bytes were re-encoded,
     * and it drives the "compressed" success message.
     */
    private data class PreparedImage(
        val bytes: ByteArray,
        val fileName: String,
        val mime: String,
        val optimized: Boolean,
    )

    /**
     * Supplies connection state: isConnected and groupOwnerIp gate the base URL, the socket
     * factory and local address gate the HTTP client, and diagnosticContext is merged into every
     * debug log.
     */
    interface ConnectionProvider {
        fun isConnected(): Boolean
        fun groupOwnerIp(): String?
        fun p2pSocketFactory(): SocketFactory?
        fun p2pLocalAddress(): String?
        fun diagnosticContext(): Map<String, Any?>
    }
}
