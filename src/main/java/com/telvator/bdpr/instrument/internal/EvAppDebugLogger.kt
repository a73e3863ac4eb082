/*
 * Collects diagnostic events as JSON, keeps them in a disk spool and uploads them in the
 * background. report builds each payload on the caller's thread, and enqueueWrite hands it to a
 * single writer thread that appends it, wrapped with its target endpoint, to the pending
 * DebugLogStore. drain runs on a scheduled thread and sends up to 25 pending records per tick
 * through DebugLogDelivery; it then acknowledges, quarantines or backs off, depending on the
 * outcome. initialize must run before any event is kept. Every queued or in-flight step captures
 * the generation counter and gives up once a newer initialize has bumped it.
 */
package com.telvator.bdpr.instrument.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import com.telvator.bdpr.instrument.EvInstrumentConfig
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

internal object EvAppDebugLogger {
    private const val TAG = "EvAppDebugLogger"
    private const val SDK_VERSION = "0.2.0-p2p-http"
    /**
     * Single writer thread with a bounded queue of 512 tasks. When the queue is full, execute
     * throws (the default abort policy), and enqueueWrite counts that as a dropped write.
     */
    private val writer = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, ArrayBlockingQueue(512))
    /**
     * Runs drain; with a fixed-delay schedule on one thread, two drains never overlap.
     */
    private val uploader = Executors.newSingleThreadScheduledExecutor()
    /**
     * Fixed for the life of this object, so every event in one process shares it.
     */
    private val sessionId = "session-${UUID.randomUUID()}"
    /**
     * Guards store creation, spool appends, quarantine and the connection handoff, so that none of
     * them interleaves with a reconfiguration.
     */
    private val lifecycleLock = Any()
    // Bumped on every initialize; queued work from an older configuration is discarded.
    private val generation = AtomicInteger()
    @Volatile private var config = EvInstrumentConfig()
    @Volatile private var appContext: Context? = null
    @Volatile private var installId = ""
    @Volatile private var spool: DebugLogStore? = null
    @Volatile private var rejected: DebugLogStore? = null
    /**
     * Published by the send callback so that initialize can disconnect an upload still running
     * under the previous configuration.
     */
    @Volatile private var currentConnection: HttpURLConnection? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * elapsedRealtime deadline before which drain skips uploading; 0 means upload on the next
     * tick.
     */
    internal val nextUploadAt = AtomicLong()
    private val droppedWrites = AtomicLong()
    /**
     * Consecutive RETRY outcomes, capped at 1000 and reset to 0 on an acknowledged upload; it
     * feeds retryDelayMs.
     */
    @Volatile private var failures = 0
    @Volatile private var lastDeliveryError = ""

    init {
        // The scheduled task would stop repeating if drain threw, so every failure is caught and
        // kept as lastDeliveryError. The first run is 2 s after this object is first touched.
        uploader.scheduleWithFixedDelay({
            runCatching { drain() }
                .onFailure { error ->
                    lastDeliveryError = "${error.javaClass.simpleName}: ${error.message}"
                    Log.w(TAG, "debug log spool error", error)
                }
        }, 2, 2, TimeUnit.SECONDS)
    }

    /**
     * Requires both the flag and a non-blank endpoint, matching the gate at the top of report.
     */
    val isEnabled: Boolean
        get() = config.enableDebugLogUpload && config.debugLogEndpoint.isNotBlank()

    /**
     * Reconfigures synchronously under the lock, then defers all disk work (store creation,
     * clearing or trimming) to the writer thread.
     */
    fun initialize(context: Context, config: EvInstrumentConfig) {
        synchronized(lifecycleLock) {
            appContext = context.applicationContext
            this.config = config
            // Bumping first invalidates writes still queued and any drain batch captured under the
            // old number.
            val epoch = generation.incrementAndGet()
            // Breaks off an in-flight upload; drain then sees the new generation after send
            // returns and stops without touching the record.
            currentConnection?.disconnect()
            // Falls back to an empty id when the setting is missing or the lookup throws.
            installId = runCatching {
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            }.getOrDefault("")

            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Drops the previous callback, so repeated initialize calls never stack registrations;
            // unregister failures are ignored.
            networkCallback?.let { runCatching { manager.unregisterNetworkCallback(it) } }
            networkCallback = null
            if (isEnabled) {
                // Wake the uploader as soon as connectivity returns instead of waiting for the backoff.
                val callback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        nextUploadAt.set(0)
                    }

                    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                        // Only a validated network resets the backoff; an unvalidated capability
                        // change leaves the timer alone.
                        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                            nextUploadAt.set(0)
                        }
                    }
                }
                // If registration fails, networkCallback stays null and uploads rely only on the 2
                // s tick and the backoff deadline.
                runCatching { manager.registerDefaultNetworkCallback(callback) }
                    .onSuccess { networkCallback = callback }
                    .onFailure {
                        Log.w(TAG, "Cannot monitor default network; timed retries remain active", it)
                    }
            }

            // The writer is single-threaded, so any report write enqueued after this task runs
            // only once the stores for this generation exist.
            enqueueWrite {
                synchronized(lifecycleLock) {
                    // A later initialize has superseded this one; its own queued task will create
                    // the stores instead.
                    if (epoch != generation.get()) return@synchronized
                    spool = DebugLogStore(File(context.noBackupFilesDir, "ev-debug-logs/pending"))
                    // Quarantined records are capped at 20 records and 1 MiB; the pending store
                    // uses its own defaults.
                    rejected = DebugLogStore(File(context.noBackupFilesDir, "ev-debug-logs/rejected"), maxRecords = 20, maxBytes = 1024L * 1024)
                    // A disabled configuration wipes both directories, so records spooled earlier
                    // are never sent to a later endpoint.
                    if (!isEnabled) {
                        spool?.clear()
                        rejected?.clear()
                        return@enqueueWrite
                    }
                    spool?.trim()
                    rejected?.trim()
                    // Clears any backoff inherited from the previous configuration.
                    nextUploadAt.set(0)
                    // Only enqueues another write, which runs after this task finishes, so the
                    // readiness event lands in the fresh spool.
                    info(
                        "debug_log_delivery_ready",
                        "诊断日志本地队列已就绪",
                        context = deliveryHealth()
                    )
                }
            }
        }
    }

    /**
     * For example, prefix "login" gives "login-<epoch millis>-<first 8 chars of a random UUID>".
     */
    fun newTraceId(prefix: String): String =
        "$prefix-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(8)}"

    fun info(eventName: String, message: String, traceId: String? = null, pagePath: String? = null, context: Map<String, Any?> = emptyMap()) =
        report("INFO", eventName, message, traceId, pagePath, null, null, null, null, context)

    fun warn(eventName: String, message: String, traceId: String? = null, pagePath: String? = null, context: Map<String, Any?> = emptyMap()) =
        report("WARN", eventName, message, traceId, pagePath, null, null, null, null, context)

    fun error(
        eventName: String,
        message: String,
        throwable: Throwable? = null,
        traceId: String? = null,
        pagePath: String? = null,
        apiUrl: String? = null,
        httpStatus: Int? = null,
        durationMs: Long? = null,
        context: Map<String, Any?> = emptyMap()
    ) = report("ERROR", eventName, message, traceId, pagePath, apiUrl, httpStatus, durationMs, throwable, context)

    /**
     * The level follows the status: 404 or 500 gives ERROR, while 200 or a null status gives INFO.
     */
    fun api(
        eventName: String,
        message: String,
        traceId: String? = null,
        pagePath: String? = null,
        apiUrl: String? = null,
        httpStatus: Int? = null,
        durationMs: Long? = null,
        context: Map<String, Any?> = emptyMap()
    ) = report(
        if (httpStatus != null && httpStatus >= 400) "ERROR" else "INFO",
        eventName, message, traceId, pagePath, apiUrl, httpStatus, durationMs, null, context
    )

    /**
     * Captures config and generation first, so an event begun under one configuration is never
     * spooled under another. The payload is built before queuing so that caller-side values such
     * as time and network type reflect the moment of the call.
     */
    fun report(
        level: String,
        eventName: String,
        message: String,
        traceId: String?,
        pagePath: String?,
        apiUrl: String?,
        httpStatus: Int?,
        durationMs: Long?,
        throwable: Throwable?,
        context: Map<String, Any?>
    ) {
        val current = config
        val epoch = generation.get()
        val endpoint = current.debugLogEndpoint.trim()
        // Disabled upload returns before any JSON is built or any disk work is queued.
        if (!current.enableDebugLogUpload || endpoint.isBlank()) return
        // Events reported before the first initialize are dropped without being counted.
        val currentContext = appContext ?: return

        runCatching {
            JSONObject().apply {
                put("appKey", current.debugLogAppKey)
                put("appName", current.debugLogAppName)
                put("business", current.debugLogBusiness)
                put("environment", current.debugLogEnvironment)
                put("level", level)
                put("eventName", eventName)
                // Message and stack trace are each capped at 18,000 characters.
                put("message", message.take(18000))
                if (!traceId.isNullOrBlank()) put("traceId", traceId)
                put("sessionId", sessionId)
                put("deviceId", installId)
                put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                put("osName", "Android")
                put("osVersion", Build.VERSION.RELEASE.orEmpty())
                put("appVersion", appVersionName(currentContext))
                put("buildNumber", appVersionCode(currentContext))
                put("networkType", networkType(currentContext))
                if (!pagePath.isNullOrBlank()) put("pagePath", pagePath)
                if (!apiUrl.isNullOrBlank()) put("apiUrl", apiUrl)
                if (httpStatus != null) put("httpStatus", httpStatus)
                if (durationMs != null) put("durationMs", durationMs)
                if (throwable != null) put("stackTrace", throwable.stackTraceString().take(18000))
                var contextJson = context.toJson()
                // Oversized caller context is replaced by a truncated preview.
                if (contextJson.toString().length > 16_000) {
                    contextJson = JSONObject().apply {
                        put("contextTruncated", true)
                        put("contextPreview", contextJson.toString().take(14_000))
                    }
                }
                // These keys are put after the caller's entries, so they overwrite any caller keys
                // with the same names.
                contextJson.put("debugEventId", UUID.randomUUID().toString())
                contextJson.put("diagnosticSchemaVersion", 2)
                contextJson.put("sdkVersion", SDK_VERSION)
                contextJson.put("clientTimeMs", System.currentTimeMillis())
                contextJson.put("elapsedRealtimeMs", SystemClock.elapsedRealtime())
                contextJson.put("processId", android.os.Process.myPid())
                put("context", contextJson)
                // Formatted in the device's default time zone with no offset; clientTimeMs carries
                // the absolute instant.
                put(
                    "clientTime",
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())
                )
            }
        }.onSuccess { payload ->
            enqueueWrite {
                synchronized(lifecycleLock) {
                    // Checked again on the writer thread because initialize may have run or
                    // disabled upload while the task was queued.
                    if (epoch == generation.get() && isEnabled) {
                        // The target endpoint is stored with the record so a later config change can be detected.
                        val wrapped = JSONObject().put("endpoint", endpoint).put("payload", payload)
                        // Before the stores exist, spool is null and the record is silently not
                        // written.
                        spool?.append(wrapped.toString().toByteArray(Charsets.UTF_8))
                    }
                }
            }
        }.onFailure {
            // A payload that fails to encode is counted in droppedWrites and logged, never queued.
            droppedWrites.incrementAndGet()
            Log.w(TAG, "Cannot encode diagnostic event", it)
        }
    }

    /**
     * Two distinct drop paths exist: the executor refusing the task (full queue) and the task
     * itself throwing. Both are counted in droppedWrites.
     */
    private fun enqueueWrite(task: () -> Unit) {
        runCatching { writer.execute { runCatching(task).onFailure {
            droppedWrites.incrementAndGet()
            Log.w(TAG, "Cannot persist diagnostic event", it)
        } } }
            .onFailure {
                droppedWrites.incrementAndGet()
                Log.w(TAG, "Diagnostic writer queue full", it)
            }
    }

    /**
     * Merges the spool's own stats with the counters kept here. The retention and pending limits
     * are reported as the literal values written below.
     */
    private fun deliveryHealth(): Map<String, Any?> = (spool?.stats() ?: emptyMap<String, Any?>()) + mapOf(
        "droppedWrites" to droppedWrites.get(),
        "consecutiveUploadFailures" to failures,
        "lastDeliveryError" to lastDeliveryError,
        "rejected" to rejected?.stats(),
        "retentionDays" to 7,
        "maxPendingRecords" to 2_000,
        "maxPendingBytes" to 16 * 1024 * 1024
    )

    /**
     * Sends at most 25 pending records per tick, in the order pending() returns them, and stops
     * early on a reconfiguration or a RETRY.
     */
    private fun drain() {
        if (!isEnabled || SystemClock.elapsedRealtime() < nextUploadAt.get()) return
        val store = spool ?: return
        val epoch = generation.get()
        // Trimming before reading keeps the batch within the store's limits.
        store.trim()
        store.pending().take(25).forEach { file ->
            if (!isEnabled || epoch != generation.get()) return
            // A record that cannot be read is skipped for this tick.
            val bytes = store.read(file) ?: return@forEach
            val envelope = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()
            val payload = envelope?.optJSONObject("payload")
            val endpoint = envelope?.optString("endpoint").orEmpty()
            // A record that cannot be parsed, or was spooled for another endpoint or app key, is
            // quarantined rather than sent to the current target.
            if (payload == null ||
                endpoint != config.debugLogEndpoint.trim() ||
                payload.optString("appKey") != config.debugLogAppKey
            ) {
                quarantine(store, file, bytes, "Invalid record or configuration changed", epoch)
                return@forEach
            }
            val payloadContext = payload.optJSONObject("context") ?: JSONObject().also {
                payload.put("context", it)
            }
            // For example, with clientTimeMs 1,000 and a current time of 6,000, the age is 5,000;
            // a clock set backwards is clamped to 0.
            payloadContext.put(
                "deliveryQueueAgeMs",
                (System.currentTimeMillis() - payloadContext.optLong("clientTimeMs"))
                    .coerceAtLeast(0)
            )
            payloadContext.put("deliveryPreviousFailures", failures)
            payloadContext.put("deliveryHealth", deliveryHealth().toJson())
            // The callback either aborts the send by disconnecting and throwing when the
            // generation has moved on, or publishes the connection; a null connection just clears
            // it.
            val result = DebugLogDelivery.send(endpoint, payload.toString()) { connection ->
                synchronized(lifecycleLock) {
                    if (connection != null && (!isEnabled || epoch != generation.get())) {
                        connection.disconnect()
                        throw IOException("Diagnostic upload disabled or reconfigured")
                    }
                    currentConnection = connection
                }
            }
            // The result is ignored after a reconfiguration, so the file stays pending and is
            // handled by the new configuration's rules.
            if (epoch != generation.get() || !isEnabled) return
            when (result.outcome) {
                DebugLogDelivery.Outcome.ACKNOWLEDGED -> {
                    store.acknowledge(file)
                    if (failures > 0) {
                        // The recovery event goes through report, so it joins the spool and is
                        // uploaded like any other record.
                        info(
                            "debug_log_delivery_recovered",
                            "日志上传恢复，正在补传本地记录",
                            context = deliveryHealth()
                        )
                    }
                    failures = 0
                    lastDeliveryError = ""
                }
                DebugLogDelivery.Outcome.REJECTED ->
                    quarantine(store, file, bytes, result.detail, epoch)
                // A RETRY ends the batch, so the remaining records wait until the backoff deadline
                // passes or the network callback resets it.
                DebugLogDelivery.Outcome.RETRY -> {
                    failures = (failures + 1).coerceAtMost(1000)
                    lastDeliveryError = result.detail
                    nextUploadAt.set(
                        SystemClock.elapsedRealtime() + DebugLogDelivery.retryDelayMs(failures)
                    )
                    Log.w(TAG, "Log retained for retry: ${result.detail}")
                    return
                }
            }
        }
    }

    /**
     * Moves the raw record with its reason into the rejected store, removing it from the pending
     * store only when that append returns non-null. If the rejected store is missing, the record
     * stays pending.
     */
    private fun quarantine(store: DebugLogStore, file: File, bytes: ByteArray, reason: String, epoch: Int) {
        synchronized(lifecycleLock) {
            if (epoch != generation.get() || !isEnabled) return
            val envelope = JSONObject()
                .put("reason", reason)
                .put("record", String(bytes, Charsets.UTF_8))
            if (rejected?.append(envelope.toString().toByteArray(Charsets.UTF_8)) != null) {
                store.acknowledge(file)
                lastDeliveryError = reason
                Log.w(TAG, "Rejected log quarantined locally: $reason")
            }
        }
    }

    private fun appVersionName(context: Context): String =
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        }.getOrDefault("")

    private fun appVersionCode(context: Context): String =
        runCatching {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists from API 28, and versionCode is used below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode.toString()
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toString()
            }
        }.getOrDefault("")

    private fun networkType(context: Context): String =
        runCatching {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network reports "offline"; missing capabilities or an unlisted transport
            // report "unknown". WiFi is checked before cellular and ethernet.
            val network = manager.activeNetwork ?: return "offline"
            val capabilities = manager.getNetworkCapabilities(network) ?: return "unknown"
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                else -> "unknown"
            }
        }.getOrDefault("unknown")

    /**
     * Each value goes through JSONObject.wrap, so nested maps and collections become JSON
     * structures.
     */
    private fun Map<String, Any?>.toJson(): JSONObject = JSONObject().also { json ->
        forEach { (k, v) -> json.put(k, JSONObject.wrap(v)) }
    }

    /**
     * Renders the full trace, including causes, as printStackTrace writes it.
     */
    private fun Throwable.stackTraceString(): String =
        StringWriter().also { printStackTrace(PrintWriter(it)) }.toString()
}
