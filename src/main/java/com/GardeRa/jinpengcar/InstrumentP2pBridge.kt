/*
 * Bridges Flutter method and event channels to the instrument P2P SDK client. Flutter calls arrive
 * in handleMethodCall and are forwarded to the client, and each MethodChannel.Result is answered
 * at once, after a main-thread delay, or later when an SDK callback or a timer settles it. The
 * client exists only after initializeSdk, and until then every call except getConnectionState is
 * refused. Listener callbacks update the discovered devices and the connection-attempt tracker,
 * and they settle the single pending connect and the single pending refresh. Those two are held in
 * atomic references, so the path that clears a reference first is the only one to reply.
 */
package com.GardeRa.jinpengcar

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.telvator.bdpr.instrument.EvInstrumentConfig
import com.telvator.bdpr.instrument.EvInstrumentDevice
import com.telvator.bdpr.instrument.EvInstrumentP2pClient
import com.telvator.bdpr.instrument.EvInstrumentP2pState
import com.telvator.bdpr.instrument.EvInstrumentSettingCallback
import com.telvator.bdpr.instrument.EvInstrumentSettingResult
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * EV Instrument SDK 0.2.0 的 Flutter MethodChannel / EventChannel 桥接。
 * 仅作为 [EvInstrumentP2pClient] 的转发层，不做 TCP 探测。
 */
class InstrumentP2pBridge(
    private val context: Context,
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
) {

    /**
     * Stays null until initializeSdk runs, and requireClient throws while it is null. Every
     * handler path after the sdkReady gate therefore assumes it is set.
     */
    private var client: EvInstrumentP2pClient? = null
    /**
     * Replaced by setEventSink and read only inside main-handler posts. Being null just drops
     * events, because every send uses a safe call.
     */
    private var eventSink: EventChannel.EventSink? = null

    /**
     * Volatile so that the unlocked first check in initializeSdk and the gate in handleMethodCall
     * see the write made inside the synchronized block.
     */
    @Volatile
    private var sdkReady = false
    /**
     * Holds at most one outstanding connect Result. Any path that wants to answer it first removes
     * it with compareAndSet or getAndSet, so the Result is answered exactly once. Timers compare
     * it by identity to see whether their request is still the live one.
     */
    private val pendingConnect = AtomicReference<MethodChannel.Result?>(null)
    /**
     * The address the pending connect waits for, compared ignoring case. It is cleared together
     * with pendingConnect on every exit path.
     */
    private val pendingConnectMac = AtomicReference<String?>(null)
    /**
     * Gets every SDK state in onStateChanged, and its canRetry answer decides both the
     * canRetryTimedOutConnection flag and whether a manual recovery may disconnect.
     */
    private val connectionAttempt = InstrumentConnectionAttempt()
    /**
     * Latest peer list reported by the SDK. It is emptied on cancel and on disconnect, so a later
     * connectPeer cannot match a stale peer and must discover again.
     */
    private val discoveredDevices = AtomicReference<List<EvInstrumentDevice>>(emptyList())
    private val lastEmittedQueryId = AtomicLong(-1L)
    /**
     * Increases by one per refreshConnectionState call. A fallback timer answers only if the
     * pending refresh still carries the generation it was started with.
     */
    private val refreshGeneration = AtomicLong(0L)
    /**
     * At most one refresh waits for an SDK callback. A newer refresh replaces it, and the replaced
     * one is answered right away with the current state.
     */
    private val pendingRefresh = AtomicReference<PendingRefresh?>(null)

    /**
     * Snapshot of one refresh request. The generation ties it to its fallback timer, and the
     * baseline values let completePendingRefreshIfNeeded reject callbacks that were issued before
     * the request.
     */
    private data class PendingRefresh(
        val generation: Long,
        val result: MethodChannel.Result,
        // 触发刷新时 SDK 当前的 queryId；只有收到更高 queryId 的回调
        // 才属于本次刷新。
        val baselineQueryId: Long,
        val requestedAtMs: Long,
    )

    private val sdkListener = object : EvInstrumentP2pClient.Listener {
        override fun onStateChanged(state: EvInstrumentP2pState) {
            // Observed first, so the canRetry flag inside the refresh answer and the emitted state
            // below already reflect this state.
            connectionAttempt.observe(state, SystemClock.elapsedRealtime())
            // 收到新状态即按 queryId/requestedAtMs 双重验收待完成的刷新请求。
            // 仅 queryId 高于基线且 requestedAtMs ≥ 发起时刻的回调才属于本次刷新。
            completePendingRefreshIfNeeded(state)
            // Settles a waiting connect before the state is broadcast, which means Flutter gets
            // the connect reply no later than the matching event.
            maybeCompletePendingConnect(state)
            emitConnectionState(state)
        }

        override fun onDevicesChanged(devices: List<EvInstrumentDevice>) {
            // Only stores the list and pushes nothing to Flutter. The list is read by the
            // discoverPeers timer and by the connectPeer poll loop.
            discoveredDevices.set(devices)
            Log.d(TAG, "onDevicesChanged count=${devices.size}")
        }

        override fun onEvent(event: String, detail: String) {
            Log.i(TAG, "sdk event=$event")
            // A failure event ends the pending connect. When detail is blank, the event name
            // becomes the message, so a blank "connect_rejected" replies with message
            // "connect_rejected".
            when (event) {
                "connect_failed", "connect_rejected" -> {
                    failPendingConnect(detail.ifBlank { event })
                }

                "disconnect_rejected", "disconnect_unconfirmed" -> {
                    // A refused or unconfirmed disconnect re-broadcasts the client's current state
                    // with the SDK detail as the status message. A default state is used if no
                    // client exists.
                    emitConnectionState(
                        client?.connectionState ?: EvInstrumentP2pState(),
                        detail,
                    )
                }
            }
            // Every event, including those handled above, is also forwarded raw as an "sdkEvent"
            // message, and always from the main handler.
            mainHandler.post {
                try {
                    eventSink?.success(
                        mapOf(
                            "type" to "sdkEvent",
                            "event" to event,
                            "detail" to detail,
                        ),
                    )
                } catch (e: Exception) {
                    Log.w(TAG, "emit sdkEvent failed: ${e.javaClass.simpleName}")
                }
            }
        }
    }

    init {
        // Publishes this instance through the companion, so the most recently constructed bridge
        // is the one reachable from there.
        current = this
        Log.i(TAG, "bridge attached sdk=0.2.0 (client deferred until consent)")
    }

    /**
     * Double-checked creation: the unlocked check returns fast once ready, and the locked recheck
     * stops two racing callers from both creating a client. The listener is attached before
     * sdkReady becomes true, so no caller can reach a client that lacks it.
     */
    fun initializeSdk() {
        if (sdkReady) return
        synchronized(this) {
            if (sdkReady) return
            client = EvInstrumentP2pClient.create(
                context.applicationContext,
                EvInstrumentConfig(
                    false,
                    "https://debuglog.example/open/app-debug-logs",
                ),
            ).also {
                it.setListener(sdkListener)
            }
            sdkReady = true
            Log.i(TAG, "bridge sdk 0.2.0 initialized after consent")
        }
    }

    /**
     * Passing null detaches the sink. Attaching after initialization pushes the current state at
     * once, so a new subscriber does not have to wait for the next change.
     */
    fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
        if (sink != null && sdkReady) {
            val initial = requireClient().connectionState
            emitConnectionState(initial, statusMessage = "已订阅连接状态")
        }
    }

    /**
     * Returns false only for method names it does not know, which leaves them to other handlers.
     * Every true return means the Result has been answered or will be answered later by a timer,
     * callback or worker thread.
     */
    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result): Boolean {
        // Before consent, getConnectionState is still answered, with a default state, so Flutter
        // can render a disconnected view. All other methods fail with SDK_NOT_READY.
        if (!sdkReady) {
            if (call.method == "getConnectionState") {
                result.success(buildConnectionStateMap(EvInstrumentP2pState()))
                return true
            }
            result.error(
                "SDK_NOT_READY",
                "仪表 SDK 未初始化（等待隐私同意）",
                null,
            )
            return true
        }
        return when (call.method) {
            "discoverPeers" -> {
                // Starts discovery and answers after a fixed 1500 ms with whatever list the
                // listener has stored by then. That may be empty, or it may still hold peers from
                // an earlier scan.
                requireClient().startDiscovery()
                mainHandler.postDelayed(
                    {
                        val devices = discoveredDevices.get().map { d ->
                            mapOf(
                                "name" to d.name,
                                "address" to d.address,
                                "status" to d.status,
                            )
                        }
                        result.success(devices)
                    },
                    1500,
                )
                true
            }

            "connectPeer" -> {
                val address = call.argument<String>("deviceAddress")
                if (address.isNullOrBlank()) {
                    result.error("INVALID_ARGUMENT", "deviceAddress is required", null)
                    return true
                }
                // The address is trimmed before use, so "  AA:BB  " and "AA:BB" match the same
                // cached peer.
                connectPeer(address.trim(), result)
                true
            }

            "cancelP2pSession" -> {
                // The pending connect is cancelled first, so its caller receives a "cancelled"
                // reply and is not left waiting on a session that is being torn down.
                clearPendingConnect("连接已取消")
                invalidateDiscoveredDevices(reason = "cancelSession")
                val sdk = requireClient()
                val before = sdk.connectionState
                // When already disconnected and idle, no disconnect is requested and removeGroup
                // is reported false.
                if (before.link == EvInstrumentP2pState.Link.DISCONNECTED &&
                    before.operation == EvInstrumentP2pState.Operation.IDLE
                ) {
                    Log.i(TAG, "cancelP2pSession already idle, skip disconnect")
                    result.success(
                        mapOf(
                            "success" to true,
                            "message" to "已取消连接",
                            "alreadyDisconnected" to true,
                            "removeGroup" to false,
                        ),
                    )
                    emitConnectionState(before, statusMessage = "已取消连接")
                    return true
                }
                // The reply is sent right after disconnect is requested. The actual teardown
                // arrives later through onStateChanged or a disconnect_* event.
                sdk.disconnect()
                result.success(
                    mapOf(
                        "success" to true,
                        "message" to "已取消连接并请求拆组（等待系统确认）",
                        "removeGroup" to true,
                    ),
                )
                emitConnectionState(sdk.connectionState, statusMessage = "正在取消连接")
                true
            }

            "releaseInstrumentDataPlane" -> {
                // Leaving the page answers any pending connect as cancelled but keeps the link.
                // groupFormed is true while the link is READY or FORMING.
                clearPendingConnect("已离开仪表页")
                val state = requireClient().connectionState
                result.success(
                    mapOf(
                        "success" to true,
                        "message" to "离页保留连接（未拆组）",
                        "groupFormed" to (
                            state.link == EvInstrumentP2pState.Link.READY ||
                                state.link == EvInstrumentP2pState.Link.FORMING
                            ),
                        "goIp" to (state.groupOwnerAddress ?: ""),
                    ),
                )
                true
            }

            "disconnectP2p", "releaseP2p" -> {
                // The SDK disconnect takes no argument, so this flag is only echoed back as
                // requestedRemoveGroup and defaults to true when absent.
                val removeGroup = call.argument<Boolean>("removeGroup") ?: true
                // The pending connect and the peer cache are cleared before the upload check. A
                // refused disconnect therefore still cancels an outstanding connect.
                clearPendingConnect("已断开")
                invalidateDiscoveredDevices(reason = "disconnect")
                val sdk = requireClient()
                val current = sdk.connectionState
                when {
                    sdk.isUploading -> {
                        result.success(
                            mapOf(
                                "success" to false,
                                "message" to "正在上传，暂不能解绑",
                                "stage" to "upload_in_progress",
                                "link" to current.link.name,
                                "operation" to current.operation.name,
                            ),
                        )
                        return true
                    }

                    // A disconnect already in progress is reported as success without calling
                    // disconnect a second time.
                    current.operation == EvInstrumentP2pState.Operation.DISCONNECTING -> {
                        result.success(
                            mapOf(
                                "success" to true,
                                "message" to "正在断开，等待系统确认",
                                "alreadyInProgress" to true,
                                "requestedRemoveGroup" to removeGroup,
                                "removeGroup" to true,
                                "link" to current.link.name,
                                "operation" to current.operation.name,
                            ),
                        )
                        emitConnectionState(current, statusMessage = "正在断开")
                        return true
                    }

                    current.link == EvInstrumentP2pState.Link.DISCONNECTED &&
                        current.operation == EvInstrumentP2pState.Operation.IDLE -> {
                        result.success(
                            mapOf(
                                "success" to true,
                                "message" to "已断开",
                                "alreadyDisconnected" to true,
                                "requestedRemoveGroup" to removeGroup,
                                "removeGroup" to true,
                                "link" to current.link.name,
                                "operation" to current.operation.name,
                            ),
                        )
                        emitConnectionState(current, statusMessage = "已断开")
                        return true
                    }
                }
                sdk.disconnect()
                result.success(
                    mapOf(
                        "success" to true,
                        "message" to "已请求断开（SDK 将拆组，等待系统确认）",
                        "requestedRemoveGroup" to removeGroup,
                        "removeGroup" to true,
                        "link" to current.link.name,
                        "operation" to current.operation.name,
                    ),
                )
                // State is read again after disconnect, so the event shows any operation change
                // the call made, while the reply above carries the earlier snapshot.
                emitConnectionState(requireClient().connectionState, statusMessage = "正在断开")
                true
            }

            "recoverTimedOutP2pConnection" -> {
                recoverTimedOutConnection(result)
                true
            }

            "refreshConnectionState" -> {
                // The baseline queryId is taken before the SDK refresh is triggered. Only
                // callbacks with a higher queryId can then settle this request.
                val before = requireClient().connectionState
                val generation = refreshGeneration.incrementAndGet()
                val pending = PendingRefresh(
                    generation = generation,
                    result = result,
                    baselineQueryId = before.queryId,
                    requestedAtMs = SystemClock.elapsedRealtime(),
                )
                val previous = pendingRefresh.getAndSet(pending)
                // The replaced request gets the current state as its answer rather than being
                // dropped unanswered.
                previous?.let {
                    it.result.success(buildRefreshResult(requireClient().connectionState))
                }
                try {
                    requireClient().refreshConnectionState()
                } catch (e: Exception) {
                    // If the trigger throws, the error is sent only when this request is still
                    // pending. A newer refresh may already have replaced it and answered it.
                    if (pendingRefresh.compareAndSet(pending, null)) {
                        result.error("REFRESH_FAILED", e.message ?: "refresh failed", null)
                    }
                    return true
                }
                // Fallback after SDK_REFRESH_FALLBACK_TIMEOUT_MS, for when no fresh callback
                // arrives: the caller then receives whatever state the client holds.
                mainHandler.postDelayed(
                    {
                        // A newer generation means this request was replaced and already answered,
                        // so the timer does nothing.
                        val stillPending = pendingRefresh.get()?.generation == generation
                        if (stillPending) {
                            // The compareAndSet is used here for the same reason as above. It may
                            // fail if an SDK callback completed the refresh between the get and
                            // this line; that path has already answered, so the timer stops.
                            if (!pendingRefresh.compareAndSet(pending, null)) return@postDelayed
                            val state = requireClient().connectionState
                            Log.w(TAG, "refreshConnectionState fallback timeout gen=$generation")
                            result.success(buildRefreshResult(state))
                            emitConnectionState(state)
                        }
                    },
                    SDK_REFRESH_FALLBACK_TIMEOUT_MS,
                )
                true
            }

            "getConnectionState" -> {
                result.success(buildConnectionStateMap(requireClient().connectionState))
                true
            }

            "getDeviceApiNative" -> {
                // Always answers success false without calling the SDK.
                result.success(
                    mapOf(
                        "success" to false,
                        "statusCode" to 0,
                        "body" to "",
                        "message" to "0.2.0 SDK 无 getDeviceInfo，请走 HTTP 设置 API",
                    ),
                )
                true
            }

            "postDeviceApiNative" -> {
                handlePostDeviceApi(call, result)
                true
            }

            "uploadImageNative" -> {
                handleUploadImage(call, result)
                true
            }

            "uploadAudioNative" -> {
                handleUploadAudio(call, result)
                true
            }

            "isUploading" -> {
                result.success(mapOf("uploading" to requireClient().isUploading))
                true
            }

            // --- 以下桥接调试方法保持 Flutter 调用面不变，但仅转发给 SDK ---
            "checkP2pEnvironment" -> {
                result.success(checkP2pEnvironment())
                true
            }

            "probeHttp8080", "probeTcpBound" -> {
                // 不做 TCP 探测，仅按 readyForHttp 返回快照。
                val ready = requireClient().connectionState.readyForHttp
                result.success(
                    mapOf(
                        "success" to ready,
                        "message" to if (ready) "readyForHttp" else "not ready (probe bypassed)",
                        "bound" to ready,
                    ),
                )
                true
            }

            "retryBindP2pNetwork" -> {
                // Unlike refreshConnectionState, this does not register a pendingRefresh. After a
                // fixed 800 ms it answers with whatever state the client then holds, fresh or not.
                requireClient().refreshConnectionState()
                mainHandler.postDelayed(
                    {
                        val state = requireClient().connectionState
                        val ready = state.readyForHttp
                        result.success(
                            mapOf(
                                "success" to ready,
                                "networkBound" to ready,
                                "softBound" to false,
                                "tcpConnected" to ready,
                                "goIp" to (state.groupOwnerAddress ?: ""),
                                "message" to if (ready) "readyForHttp" else "P2P/IPv4 未就绪",
                            ),
                        )
                        emitConnectionState(state)
                    },
                    800,
                )
                true
            }

            else -> false
        }
    }

    /**
     * error throws IllegalStateException. That also applies to timers and worker threads that call
     * this.
     */
    private fun requireClient(): EvInstrumentP2pClient =
        client ?: error("EvInstrumentP2pClient not initialized")

    /**
     * Example: baseline queryId 7 taken at 10_000 ms. A callback with queryId 8 and requestedAtMs
     * 10_050 completes the refresh. A callback with queryId 7, or with requestedAtMs 9_900, is
     * logged and ignored, and the request stays pending.
     */
    private fun completePendingRefreshIfNeeded(state: EvInstrumentP2pState) {
        val pending = pendingRefresh.get() ?: return
        // queryId 必须高于发起刷新时的基线，且 requestedAtMs 不早于发起刷新时刻。
        val fresh = state.queryId > pending.baselineQueryId &&
            state.requestedAtMs >= pending.requestedAtMs
        if (!fresh) {
            Log.d(
                TAG,
                "ignore stale refresh callback gen=${pending.generation} " +
                    "query=${state.queryId}/${pending.baselineQueryId} " +
                    "requestedAt=${state.requestedAtMs}/${pending.requestedAtMs}",
            )
            return
        }
        // compareAndSet keeps a single answer when this races with the fallback timer or with a
        // newer refresh replacing the request.
        if (pendingRefresh.compareAndSet(pending, null)) {
            pending.result.success(buildRefreshResult(state))
        }
    }

    /**
     * Merges the flat state map with refresh-specific keys and also nests the same map under
     * "state". Example: not ready with detail "timeout" gives success false, message "timeout",
     * stage "group_formed". When not ready and the detail is blank, the message is the "not
     * connected" text.
     */
    private fun buildRefreshResult(state: EvInstrumentP2pState): Map<String, Any?> {
        val ready = state.readyForHttp
        val stateMap = buildConnectionStateMap(state)
        return stateMap.toMutableMap().apply {
            put("success", ready)
            put(
                "message",
                when {
                    ready -> "已连接"
                    state.detail.isNullOrBlank() -> "未连接"
                    else -> state.detail
                },
            )
            put("goIp", state.groupOwnerAddress ?: "")
            put("stage", if (ready) "tcp_connected" else "group_formed")
            put("state", stateMap)
        }
    }

    /**
     * Logs only when peers were actually dropped, so repeated disconnects with an empty cache stay
     * quiet.
     */
    private fun invalidateDiscoveredDevices(reason: String) {
        val previous = discoveredDevices.getAndSet(emptyList())
        if (previous.isNotEmpty()) {
            Log.i(TAG, "discovered peers invalidated reason=$reason")
        }
    }

    /**
     * Returns the first case-insensitive address match, or null when the cache is empty or lacks
     * the peer.
     */
    private fun findDiscoveredDevice(address: String): EvInstrumentDevice? =
        discoveredDevices.get().firstOrNull { it.address.equals(address, ignoreCase = true) }

    /**
     * Checks run in this order: already ready on the same address answers success with no SDK
     * call, then a connect already pending answers session_busy, then an active upload refuses,
     * then a cached peer connects directly, and only otherwise a discovery poll starts.
     */
    private fun connectPeer(address: String, result: MethodChannel.Result) {
        val sdk = requireClient()
        val stateBefore = sdk.connectionState
        if (stateBefore.readyForHttp && !stateBefore.deviceAddress.isNullOrBlank() &&
            stateBefore.deviceAddress.equals(address, ignoreCase = true)
        ) {
            result.success(buildConnectSuccessMap(stateBefore))
            return
        }
        if (pendingConnect.get() != null) {
            result.success(
                mapOf(
                    "success" to false,
                    "message" to "session busy",
                    "stage" to "session_busy",
                ),
            )
            return
        }
        if (sdk.isUploading) {
            result.success(
                mapOf(
                    "success" to false,
                    "message" to "正在上传，请稍后再连接",
                    "stage" to "upload_in_progress",
                ),
            )
            return
        }
        val device = findDiscoveredDevice(address)
        if (device != null) {
            beginConnectWithDevice(device, result)
            return
        }

        // 缓存中没有目标设备时先 startDiscovery，再轮询匹配目标设备。
        pendingConnect.set(result)
        pendingConnectMac.set(address)
        Log.i(TAG, "connectPeer peer not cached, discovering mac=[redacted]")
        try {
            sdk.startDiscovery()
        } catch (e: Exception) {
            Log.w(TAG, "connectPeer startDiscovery failed: ${e.javaClass.simpleName}")
        }
        // Uptime is used for the deadline. With a 120 s window, a 12 s rediscovery interval and
        // 400 ms polls, that is roughly 300 checks and about nine rediscoveries after the first.
        val startedAt = SystemClock.uptimeMillis()
        val discoverDeadline = startedAt + PEER_DISCOVERY_WAIT_MS
        var nextDiscoverAt = startedAt + PEER_REDISCOVER_INTERVAL_MS

        fun pollForPeer() {
            // Identity check: once this Result has been answered or replaced, the loop stops
            // rescheduling itself.
            if (pendingConnect.get() !== result) return
            val discovered = findDiscoveredDevice(address)
            if (discovered != null) {
                Log.i(TAG, "connectPeer discovered status=${discovered.status}")
                // The observe timeout is armed before connect. pendingConnect stays set, so
                // onStateChanged can settle it when the link becomes ready.
                scheduleConnectObserveTimeout(address, result)
                requireClient().connect(discovered)
                return
            }
            val now = SystemClock.uptimeMillis()
            if (now >= discoverDeadline) {
                // Only the path that clears pendingConnect replies, so a cancel that lands at the
                // same moment does not cause a second answer.
                if (pendingConnect.compareAndSet(result, null)) {
                    pendingConnectMac.set(null)
                    Log.w(
                        TAG,
                        "connectPeer peer_not_found mac=[redacted] waited=${now - startedAt}ms",
                    )
                    result.success(
                        mapOf(
                            "success" to false,
                            "message" to PEER_NOT_FOUND_HINT,
                            "stage" to "peer_not_found",
                            "halfDeadReleased" to false,
                        ),
                    )
                }
                return
            }
            // Discovery is restarted at most once per interval, however many 400 ms polls pass in
            // between.
            if (now >= nextDiscoverAt) {
                nextDiscoverAt = now + PEER_REDISCOVER_INTERVAL_MS
                Log.i(
                    TAG,
                    "connectPeer rediscover mac=[redacted] elapsed=${now - startedAt}ms",
                )
                try {
                    requireClient().startDiscovery()
                } catch (e: Exception) {
                    Log.w(TAG, "connectPeer rediscover failed: ${e.javaClass.simpleName}")
                }
            }
            mainHandler.postDelayed({ pollForPeer() }, 400)
        }

        mainHandler.postDelayed({ pollForPeer() }, 400)
    }

    /**
     * The pending state is set before connect, so state callbacks fired during the connect call
     * already find the request.
     */
    private fun beginConnectWithDevice(device: EvInstrumentDevice, result: MethodChannel.Result) {
        pendingConnect.set(result)
        pendingConnectMac.set(device.address)
        Log.i(TAG, "connectPeer useCached status=${device.status}")
        requireClient().connect(device)
        scheduleConnectObserveTimeout(device.address, result)
    }

    /**
     * After OBSERVE_TIMEOUT_MS the timer acts only if the same Result and address are still
     * pending. A ready state for that address is completed normally. Otherwise the caller gets
     * connect_observe_timeout and the link is left as it is.
     */
    private fun scheduleConnectObserveTimeout(address: String, expected: MethodChannel.Result) {
        mainHandler.postDelayed({
            if (pendingConnect.get() !== expected ||
                pendingConnectMac.get()?.equals(address, ignoreCase = true) != true
            ) return@postDelayed
            val state = requireClient().connectionState
            if (state.readyForHttp && state.deviceAddress.equals(address, ignoreCase = true)) {
                maybeCompletePendingConnect(state)
                return@postDelayed
            }
            if (pendingConnect.compareAndSet(expected, null)) {
                pendingConnectMac.set(null)
                Log.w(TAG, "connectPeer observe timeout mac=[redacted] (no release)")
                expected.success(
                    mapOf(
                        "success" to false,
                        "message" to "连接超时，请重试",
                        "stage" to "connect_observe_timeout",
                        "halfDeadReleased" to false,
                    ),
                )
            }
        }, InstrumentConnectionAttempt.OBSERVE_TIMEOUT_MS)
    }

    /**
     * Snapshots the state, asks the SDK to refresh, then checks every 100 ms. The elapsed-realtime
     * start time is what fresh callbacks must not predate.
     */
    private fun recoverTimedOutConnection(result: MethodChannel.Result) {
        val sdk = requireClient()
        val before = sdk.connectionState
        val startedAt = SystemClock.elapsedRealtime()
        Log.i(
            TAG,
            "manual_retry_check gen=${before.generation} link=${before.link} op=${before.operation}",
        )
        sdk.refreshConnectionState()
        mainHandler.postDelayed(
            {
                observeRecoveredConnection(
                    sdk = sdk,
                    before = before,
                    result = result,
                    startedAt = startedAt,
                )
            },
            100,
        )
    }

    private fun observeRecoveredConnection(
        sdk: EvInstrumentP2pClient,
        before: EvInstrumentP2pState,
        result: MethodChannel.Result,
        startedAt: Long,
    ) {
        val now = SystemClock.elapsedRealtime()
        val current = sdk.connectionState
        // A different generation means another connection task has started, so recovery gives up
        // and does not touch it.
        if (current.generation != before.generation) {
            result.success(
                mapOf(
                    "success" to false,
                    "message" to "连接任务已变化，请刷新后重试",
                ),
            )
            return
        }
        // Only a state newer than the snapshot, requested after recovery began and marked verified
        // is trusted for any decision.
        if (current.queryId > before.queryId &&
            current.requestedAtMs >= startedAt &&
            current.verified
        ) {
            // A link that is already usable, or fully disconnected and idle, needs no cancellation
            // and is reported as a success with cancelled false.
            if (current.readyForHttp ||
                (current.link == EvInstrumentP2pState.Link.DISCONNECTED &&
                    current.operation == EvInstrumentP2pState.Operation.IDLE)
            ) {
                result.success(
                    mapOf(
                        "success" to true,
                        "cancelled" to false,
                        "state" to buildConnectionStateMap(current),
                    ),
                )
                return
            }

            // The attempt tracker decides whether the stuck task may be dropped. The upload flag
            // is passed so an active upload can block the decision.
            val canRetry = connectionAttempt.canRetry(
                state = current,
                nowMs = now,
                uploading = sdk.isUploading,
            )
            if (!canRetry) {
                result.success(
                    mapOf(
                        "success" to false,
                        "message" to "仪表正在连接或状态未确认，请稍候",
                    ),
                )
                return
            }
            Log.i(
                TAG,
                "manual_retry_cancel gen=${current.generation} " +
                    "query=${current.queryId} noGroup=true",
            )
            // The pending connect is ended before disconnecting, so its caller gets "cancelled"
            // rather than a later timeout. cancelled true tells Flutter it may start a fresh
            // connect.
            clearPendingConnect("用户重新连接，结束已超时的旧任务")
            sdk.disconnect()
            result.success(mapOf("success" to true, "cancelled" to true))
            return
        }
        // With no trusted state within MANUAL_RETRY_REFRESH_OBSERVE_MS, about 40 checks at 100 ms,
        // recovery reports that the state is unconfirmed and changes nothing.
        if (now - startedAt >= MANUAL_RETRY_REFRESH_OBSERVE_MS) {
            result.success(
                mapOf(
                    "success" to false,
                    "message" to "暂时无法确认仪表状态，请稍后重试",
                ),
            )
            return
        }
        mainHandler.postDelayed(
            {
                observeRecoveredConnection(
                    sdk = sdk,
                    before = before,
                    result = result,
                    startedAt = startedAt,
                )
            },
            100,
        )
    }

    /**
     * Completes only when the link is ready and the state's address equals the awaited one. Any
     * other state leaves the request to the timeout or to a failure event.
     */
    private fun maybeCompletePendingConnect(state: EvInstrumentP2pState) {
        val expected = pendingConnect.get() ?: return
        val mac = pendingConnectMac.get() ?: return
        if (state.readyForHttp &&
            !state.deviceAddress.isNullOrBlank() &&
            state.deviceAddress.equals(mac, ignoreCase = true)
        ) {
            if (pendingConnect.compareAndSet(expected, null)) {
                pendingConnectMac.set(null)
                expected.success(buildConnectSuccessMap(state))
            }
        }
    }

    private fun failPendingConnect(message: String) {
        // getAndSet makes the reply happen once even if several failure events arrive for the same
        // attempt.
        val expected = pendingConnect.getAndSet(null) ?: return
        pendingConnectMac.set(null)
        expected.success(
            mapOf(
                "success" to false,
                "message" to message,
                "stage" to "connect_failed",
            ),
        )
    }

    /**
     * Clears the awaited address even when nothing is pending, so a stale address cannot match a
     * later state.
     */
    private fun clearPendingConnect(message: String) {
        val expected = pendingConnect.getAndSet(null)
        pendingConnectMac.set(null)
        expected?.success(
            mapOf(
                "success" to false,
                "message" to message,
                "stage" to "cancelled",
            ),
        )
    }

    /**
     * success follows readiness, so the early-return path in connectPeer and normal completion
     * share one shape. goIp doubles as resolvedTargetIp.
     */
    private fun buildConnectSuccessMap(state: EvInstrumentP2pState): Map<String, Any?> {
        val ready = state.readyForHttp
        val goIp = state.groupOwnerAddress ?: ""
        return mapOf(
            "success" to ready,
            "message" to if (ready) "P2P 已就绪" else "未就绪",
            "reason" to if (ready) "READY_FOR_HTTP" else "NOT_READY",
            "stage" to if (ready) "tcp_connected" else "group_formed",
            "groupFormed" to (state.link == EvInstrumentP2pState.Link.READY ||
                state.link == EvInstrumentP2pState.Link.FORMING),
            "isGroupOwner" to false,
            "goIp" to goIp,
            "networkBound" to ready,
            "processNetworkBound" to ready,
            "softBound" to false,
            "canConfigure" to ready,
            "softReachable" to false,
            "softTcpReachable" to false,
            "tcpConnected" to ready,
            "resolvedTargetIp" to goIp,
            "deviceAddress" to (state.deviceAddress ?: ""),
        )
    }

    /**
     * Only the ambient-light path is forwarded to the SDK, and every other path is answered as
     * unsupported.
     */
    private fun handlePostDeviceApi(call: MethodCall, result: MethodChannel.Result) {
        val path = call.argument<String>("path")?.trim() ?: ""
        val body = call.argument<String>("jsonBody") ?: "{}"

        if (path != "/api/ambientlight") {
            Log.w(
                TAG,
                "postDeviceApiNative unsupported path=$path (SDK 0.2.0 无对应能力)",
            )
            result.success(
                mapOf(
                    "success" to false,
                    "statusCode" to 0,
                    "body" to "",
                    "unsupported" to true,
                    "message" to "仪表固件/SDK 不支持预设下发，请改用上传方式",
                ),
            )
            return
        }

        // Malformed JSON becomes an empty object, which then fails the completeness check below
        // because every field reads as -1.
        val json = try {
            JSONObject(body)
        } catch (e: Exception) {
            Log.w(TAG, "postDeviceApiNative bad json: ${e.javaClass.simpleName}")
            JSONObject()
        }
        val r = json.optInt("r", -1)
        val g = json.optInt("g", -1)
        val b = json.optInt("b", -1)
        val brightness = json.optInt("brightness", -1)
        // Missing keys read as -1. {"r":255,"g":0,"b":0} without brightness is rejected, while
        // values are checked only for being non-negative.
        if (r < 0 || g < 0 || b < 0 || brightness < 0) {
            result.success(
                mapOf(
                    "success" to false,
                    "statusCode" to 0,
                    "body" to "",
                    "message" to "氛围灯参数不完整",
                ),
            )
            return
        }

        // A worker thread waits on the latch so the main thread is never blocked. The SDK call is
        // posted to the main thread, and the reply is posted back to it as well.
        Thread {
            val latch = CountDownLatch(1)
            val holder = AtomicReference<Map<String, Any?>?>()
            mainHandler.post {
                requireClient().settings().setAmbientLight(
                    r,
                    g,
                    b,
                    brightness,
                    object : EvInstrumentSettingCallback {
                        override fun onSuccess(result: EvInstrumentSettingResult) {
                            holder.set(
                                mapOf(
                                    "success" to true,
                                    "statusCode" to (result.httpStatus ?: 200),
                                    "message" to "success",
                                    "body" to (result.responseBody ?: ""),
                                    "traceId" to (result.traceId ?: ""),
                                ),
                            )
                            latch.countDown()
                        }

                        override fun onFailure(result: EvInstrumentSettingResult) {
                            Log.w(TAG, "setAmbientLight fail http=${result.httpStatus} response received")
                            holder.set(
                                mapOf(
                                    "success" to false,
                                    "statusCode" to (result.httpStatus ?: 0),
                                    "message" to result.message,
                                    "body" to (result.responseBody ?: ""),
                                    "traceId" to (result.traceId ?: ""),
                                ),
                            )
                            latch.countDown()
                        }
                    },
                )
            }
            // After 210 s without a callback the caller gets a timeout. A callback that arrives
            // later still fills holder, but nothing reads it.
            latch.await(210, TimeUnit.SECONDS)
            val final = holder.get() ?: mapOf(
                "success" to false,
                "statusCode" to 0,
                "message" to "ambient light timeout",
            )
            mainHandler.post { result.success(final) }
        }.start()
    }

    private fun handleUploadImage(call: MethodCall, result: MethodChannel.Result) {
        val filePath = call.argument<String>("filePath").orEmpty()
        // imageType 为 "1" 时上传 logo，其余上传背景图
        val imageType = call.argument<String>("imageType") ?: "2"
        // A blank path is a caller error. A missing file is answered as a normal failure map
        // instead.
        if (filePath.isBlank()) {
            result.error("INVALID_ARGUMENT", "filePath is required", null)
            return
        }
        val file = File(filePath)
        if (!file.exists()) {
            result.success(
                mapOf(
                    "success" to false,
                    "statusCode" to 0,
                    "message" to "file not found",
                ),
            )
            return
        }
        Thread {
            val latch = CountDownLatch(1)
            val holder = AtomicReference<Map<String, Any?>?>()
            val cb = object : EvInstrumentSettingCallback {
                override fun onSuccess(result: EvInstrumentSettingResult) {
                    Log.i(TAG, "uploadImage ok http=${result.httpStatus} response received")
                    holder.set(
                        mapOf(
                            "success" to true,
                            // 仪表可能不回传 httpStatus。
                            "statusCode" to (result.httpStatus ?: 200),
                            "message" to result.message,
                            "body" to (result.responseBody ?: result.message),
                            "traceId" to (result.traceId ?: ""),
                            "responseEof" to false,
                        ),
                    )
                    latch.countDown()
                }

                override fun onFailure(result: EvInstrumentSettingResult) {
                    Log.w(TAG, "uploadImage fail http=${result.httpStatus} response received")
                    holder.set(
                        mapOf(
                            "success" to false,
                            "statusCode" to (result.httpStatus ?: 0),
                            "message" to result.message,
                            "body" to (result.responseBody ?: ""),
                            "traceId" to (result.traceId ?: ""),
                            "responseEof" to false,
                        ),
                    )
                    latch.countDown()
                }
            }
            val uri = Uri.fromFile(file)
            // The upload is started on the main thread while the worker keeps waiting on the
            // latch.
            mainHandler.post {
                val settings = requireClient().settings()
                when (imageType) {
                    "1" -> settings.uploadLogo(uri, cb)
                    else -> settings.uploadBackgroundImage(uri, cb)
                }
            }
            latch.await(210, TimeUnit.SECONDS)
            val final = holder.get() ?: mapOf(
                "success" to false,
                "statusCode" to 0,
                "message" to "upload timeout",
            )
            mainHandler.post { result.success(final) }
        }.start()
    }

    private fun handleUploadAudio(call: MethodCall, result: MethodChannel.Result) {
        val filePath = call.argument<String>("filePath").orEmpty()
        val audioId = call.argument<String>("audioId").orEmpty()
        // Both the file path and the audio id are required, and either one blank is an argument
        // error.
        if (filePath.isBlank() || audioId.isBlank()) {
            result.error("INVALID_ARGUMENT", "filePath/audioId is required", null)
            return
        }
        val file = File(filePath)
        if (!file.exists()) {
            result.success(
                mapOf(
                    "success" to false,
                    "statusCode" to 0,
                    "message" to "file not found",
                ),
            )
            return
        }
        Thread {
            val latch = CountDownLatch(1)
            val holder = AtomicReference<Map<String, Any?>?>()
            mainHandler.post {
                requireClient().settings().uploadAudioFile(
                    Uri.fromFile(file),
                    audioId,
                    object : EvInstrumentSettingCallback {
                        override fun onSuccess(result: EvInstrumentSettingResult) {
                            holder.set(
                                mapOf(
                                    "success" to true,
                                    "statusCode" to (result.httpStatus ?: 200),
                                    "message" to "success",
                                    "body" to (result.responseBody ?: ""),
                                    "traceId" to (result.traceId ?: ""),
                                ),
                            )
                            latch.countDown()
                        }

                        override fun onFailure(result: EvInstrumentSettingResult) {
                            Log.w(TAG, "uploadAudio fail http=${result.httpStatus} response received")
                            holder.set(
                                mapOf(
                                    "success" to false,
                                    "statusCode" to (result.httpStatus ?: 0),
                                    "message" to result.message,
                                    "body" to (result.responseBody ?: ""),
                                    "traceId" to (result.traceId ?: ""),
                                ),
                            )
                            latch.countDown()
                        }
                    },
                )
            }
            latch.await(210, TimeUnit.SECONDS)
            val final = holder.get() ?: mapOf(
                "success" to false,
                "statusCode" to 0,
                "message" to "upload timeout",
            )
            mainHandler.post { result.success(final) }
        }.start()
    }

    /**
     * ok needs all three checks. The message reports only the first failure, in the order Wi-Fi,
     * location, permission: with Wi-Fi on, location off and permission missing, only the location
     * message is shown.
     */
    private fun checkP2pEnvironment(): Map<String, Any?> {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiEnabled = wifi.isWifiEnabled

        // Location counts as enabled when either the GPS provider or the network provider is on.
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        @Suppress("DEPRECATION")
        val locationEnabled =
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        val permissionGranted = hasP2pPermission()
        val ok = wifiEnabled && locationEnabled && permissionGranted
        val message = when {
            !wifiEnabled -> "Wi-Fi 未开启"
            !locationEnabled -> "系统定位服务未开启"
            !permissionGranted -> "缺少 Wi-Fi Direct 权限"
            else -> "ok"
        }
        return mapOf(
            "ok" to ok,
            "wifiEnabled" to wifiEnabled,
            "locationEnabled" to locationEnabled,
            "permissionGranted" to permissionGranted,
            "message" to message,
        )
    }

    private fun hasP2pPermission(): Boolean {
        // From API 33 the nearby Wi-Fi devices permission is checked. Earlier releases check fine
        // location instead.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Example: link FORMING and not ready gives p2pConnected true, tcpConnected false and
     * tcpRecovering true. canRetryTimedOutConnection is worked out against the current time for
     * each map built.
     */
    private fun buildConnectionStateMap(state: EvInstrumentP2pState): Map<String, Any?> {
        val ready = state.readyForHttp
        val groupForming = state.link == EvInstrumentP2pState.Link.FORMING
        return mapOf(
            "p2pConnected" to (ready || groupForming),
            "tcpConnected" to ready,
            "tcpRecovering" to (
                state.operation == EvInstrumentP2pState.Operation.CONNECTING ||
                    groupForming
                ),
            "readyForCasting" to false,
            "canConfigure" to ready,
            "readyForHttp" to ready,
            "networkBound" to ready,
            "processNetworkBound" to ready,
            "softBound" to false,
            "softTcpReachable" to false,
            "groupOwnerIp" to (state.groupOwnerAddress ?: ""),
            "deviceAddress" to (state.deviceAddress ?: ""),
            "verified" to state.verified,
            "link" to state.link.name,
            "operation" to state.operation.name,
            "canRetryTimedOutConnection" to connectionAttempt.canRetry(
                state = state,
                nowMs = SystemClock.elapsedRealtime(),
                uploading = client?.isUploading == true,
            ),
            "isUploading" to (client?.isUploading ?: false),
            "statusMessage" to state.detail,
            "groupSuspect" to false,
            "sdkRev" to SDK_REV,
            "queryId" to state.queryId,
        )
    }

    /**
     * The payload is built on the caller's thread and only the send is posted to the main handler.
     * A non-blank statusMessage replaces the state's detail, and type "connectionState" is added
     * to the message.
     */
    private fun emitConnectionState(
        state: EvInstrumentP2pState,
        statusMessage: String? = null,
        needsReconnect: Boolean = false,
    ) {
        lastEmittedQueryId.set(state.queryId)
        val payload = buildConnectionStateMap(state).toMutableMap()
        if (!statusMessage.isNullOrBlank()) {
            payload["statusMessage"] = statusMessage
        }
        payload["needsReconnect"] = needsReconnect
        // 统一切回主线程再喂 EventSink。
        mainHandler.post {
            try {
                eventSink?.success(
                    HashMap<String, Any?>().apply {
                        put("type", "connectionState")
                        putAll(payload)
                    },
                )
            } catch (e: Exception) {
                Log.w(TAG, "emitConnectionState failed: ${e.javaClass.simpleName}")
            }
        }
    }

    companion object {
        private const val TAG = "InstrumentP2pBridge"

        /** 用户点击连接后，等待 SDK 发现对应设备的观察期 */
        private const val PEER_DISCOVERY_WAIT_MS = 120_000L

        /** 缓存未命中时的重新发现间隔 */
        private const val PEER_REDISCOVER_INTERVAL_MS = 12_000L

        /** 手动重试时等待刷新回调的观察期 */
        private const val MANUAL_RETRY_REFRESH_OBSERVE_MS = 4_000L

        private const val PEER_NOT_FOUND_HINT =
            "未搜索到仪表。刚解绑或断开的仪表需要一两分钟才会重新出现，请靠近后稍等片刻再试；若仍搜不到，请将仪表断电重启"

        /** 本轮 SDK 版本（bridge/日志用）。 */
        private const val SDK_REV = "0.2.0"

        /**
         * How long refreshConnectionState waits for a fresh SDK callback before it answers with
         * the client's current state.
         */
        private const val SDK_REFRESH_FALLBACK_TIMEOUT_MS = 3_500L

        /**
         * Volatile so that any thread reads the instance most recently set by init.
         */
        @Volatile
        var current: InstrumentP2pBridge? = null
    }
}
