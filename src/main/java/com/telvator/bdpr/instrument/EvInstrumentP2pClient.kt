/*
 * Drives a Wi-Fi Direct (P2P) link to a measuring instrument and sends HTTP setting requests over
 * that link. Public calls hop onto the main looper and are refused while another operation or an
 * upload is running. Every connect, disconnect or close advances the session generation, and each
 * callback checks it so that late system callbacks are dropped. A broadcast receiver and a
 * one-second sampling loop feed queryState, which reads connection info and then group info and
 * sorts the result into a Link value before publishing it to the listener. HTTP calls run on a
 * single worker thread and go out only when a fresh query reports the link ready.
 */
package com.telvator.bdpr.instrument

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.telvator.bdpr.instrument.internal.EvAppDebugLogger
import com.telvator.bdpr.instrument.internal.InstrumentSettingsHttpApi
import com.telvator.bdpr.instrument.internal.P2pHttpSocketFactory
import com.telvator.bdpr.instrument.internal.P2pLabSession
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.Executors
import javax.net.SocketFactory
import kotlin.jvm.JvmStatic

class EvInstrumentP2pClient private constructor(
    context: Context,
    config: EvInstrumentConfig
) {
    interface Listener {
        fun onStateChanged(state: EvInstrumentP2pState)
        fun onDevicesChanged(devices: List<EvInstrumentDevice>)
        fun onEvent(event: String, detail: String)
    }

    private val app = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val session = P2pLabSession()
    private val manager =
        app.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
    /**
     * The lambda is the channel-disconnect listener and runs later. It clears channelAvailable so
     * that available() turns down every later call, and it publishes an unverified UNKNOWN state.
     */
    private val channel = manager.initialize(app, Looper.getMainLooper()) {
        channelAvailable = false
        publish(
            state.copy(
                link = EvInstrumentP2pState.Link.UNKNOWN,
                verified = false,
                detail = "系统 P2P Channel 已断开，请重启测试 App"
            )
        )
        event("channel_lost", state.detail)
    }
    private var channelAvailable = true
    /**
     * Waiters for the next query result. finish drains them, and advance() and close() discard
     * them.
     */
    private val queryCallbacks = mutableListOf<(EvInstrumentP2pState) -> Unit>()
    /**
     * One worker thread, so setting requests never run on the main thread and never overlap.
     */
    private val uploadExecutor = Executors.newSingleThreadExecutor()

    @Volatile
    private var state = EvInstrumentP2pState()
    private var listener: Listener? = null
    private var targetAddress: String? = null
    @Volatile
    private var factory: SocketFactory? = null
    /**
     * Set by executeSetting before its readiness query starts, so connect, discovery, disconnect
     * and close are refused until the request completes.
     */
    @Volatile
    internal var uploading = false
    /**
     * Guards against calling connect twice within one generation, because each peers broadcast
     * during CONNECTING passes through readPeers again.
     */
    private var connectIssued = false
    private var targetDevice: EvInstrumentDevice? = null
    private val settingsClient = EvInstrumentSettingsClient(app, this)
    private val httpApi = InstrumentSettingsHttpApi(object :
        InstrumentSettingsHttpApi.ConnectionProvider {
        // A state counts as connected only if it was observed in the last 5,000 ms. For example, a
        // READY state sampled 5,200 ms ago is refused even though the flag is still set.
        override fun isConnected(): Boolean =
            state.readyForHttp &&
                SystemClock.elapsedRealtime() - state.observedAtMs < 5_000L
        override fun groupOwnerIp(): String? = state.groupOwnerAddress
        override fun p2pSocketFactory(): SocketFactory? = factory
        override fun p2pLocalAddress(): String? = state.localAddress
        override fun diagnosticContext(): Map<String, Any?> = mapOf(
            "mode" to "P2P_HTTP_ONLY",
            "generation" to state.generation,
            "queryId" to state.queryId,
            "interfaceName" to state.interfaceName,
            "localAddress" to state.localAddress,
            "tcpEnabled" to false
        )
    })

    private var closed = false
    /**
     * The peers-changed action re-reads the peer list. Every other registered action, meaning
     * state or connection changes, triggers a fresh connection query.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            event("broadcast", intent.action.orEmpty())
            if (intent.action == WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION) readPeers()
            else refreshConnectionState()
        }
    }
    /**
     * Polls the connection once a second on the main handler. It stops when closed is set, and
     * close() also removes it from the handler.
     */
    private val sample = object : Runnable {
        override fun run() {
            if (closed) return
            refreshConnectionState()
            handler.postDelayed(this, 1000)
        }
    }

    init {
        EvAppDebugLogger.initialize(app, config)
        val filter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later, registerReceiver needs an explicit export flag. Older
            // versions use the two-argument overload.
            app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else @Suppress("DEPRECATION") app.registerReceiver(receiver, filter)
        handler.post(sample)
        event(
            "initialized",
            "P2P_HTTP_ONLY; no cast transport, no TCP probes, no automatic reconnect"
        )
    }

    /**
     * Hands the current state to the new listener at once, so a listener attached late does not
     * wait for the next sample.
     */
    fun setListener(value: Listener?) = onMain {
        listener = value
        value?.onStateChanged(state)
    }

    /**
     * Reading this does not change the stored state. A verified state older than 5,000 ms comes
     * back as an unverified UNKNOWN copy. For example, a value observed 7,000 ms ago is reported
     * as UNKNOWN, while an unverified state passes through unchanged whatever its age.
     */
    val connectionState: EvInstrumentP2pState
        get() {
            val current = state
            return if (current.verified &&
                SystemClock.elapsedRealtime() - current.observedAtMs > 5_000L
            ) {
                current.copy(
                    link = EvInstrumentP2pState.Link.UNKNOWN,
                    verified = false,
                    detail = "上次状态超过 5 秒，请刷新"
                )
            } else {
                current
            }
        }

    val isUploading: Boolean
        get() = uploading

    fun settings(): EvInstrumentSettingsClient = settingsClient

    /**
     * Discovery is refused while any operation or upload is active. The device list is cleared
     * first so that stale peers do not stay on screen until new results arrive.
     */
    fun startDiscovery() = onMain {
        if (!available()) return@onMain
        if (state.operation != EvInstrumentP2pState.Operation.IDLE || uploading) {
            event("discovery_rejected", "连接或上传操作进行中")
            return@onMain
        }
        listener?.onDevicesChanged(emptyList())
        action("discoverPeers", manager::discoverPeers) { success ->
            if (success) readPeers()
        }
    }

    /**
     * Reads the peer list and publishes it. During CONNECTING it also starts the actual connect
     * once the chosen device shows up in the results.
     */
    private fun readPeers() {
        if (!available()) return
        // Captured before the async request, so a result that arrives after a connect or
        // disconnect has advanced the session is ignored.
        val generation = session.generation
        try {
            manager.requestPeers(channel) { peers ->
                if (closed || generation != session.generation) return@requestPeers
                val devices = peers.deviceList.map {
                    EvInstrumentDevice(
                        name = it.deviceName.orEmpty(),
                        address = it.deviceAddress,
                        status = it.status
                    )
                }
                event("peers", devices.joinToString { "${it.name}/${it.address}/${it.status}" })
                listener?.onDevicesChanged(devices)
                val target = targetDevice
                // Connecting waits for rediscovery of the chosen device: the system is asked to
                // connect only after a fresh peer list contains its MAC, compared
                // case-insensitively.
                if (state.operation == EvInstrumentP2pState.Operation.CONNECTING &&
                    !connectIssued &&
                    target != null &&
                    devices.any { it.address.equals(target.address, ignoreCase = true) }
                ) {
                    issueConnect(target, generation)
                }
            }
        } catch (exception: Exception) {
            event("peers_error", exception.toString())
        }
    }

    /**
     * Refused while an operation or upload is running, or while the link is already READY, so a
     * group has to be taken down before a new one is formed.
     */
    fun connect(device: EvInstrumentDevice) = onMain {
        if (!available()) return@onMain
        if (state.operation != EvInstrumentP2pState.Operation.IDLE ||
            uploading ||
            state.link == EvInstrumentP2pState.Link.READY
        ) {
            event("connect_rejected", "已有连接或操作正在进行，请先断开")
            return@onMain
        }
        // Needs six colon-separated hex pairs in any letter case, so "aa:BB:0c:1d:2e:3f" passes,
        // while a dash-separated MAC or one with five pairs is rejected.
        if (!Regex("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}").matches(device.address)) {
            event("connect_rejected", "设备 MAC 无效")
            return@onMain
        }
        // Advancing first makes any callback from an earlier generation a no-op before the new
        // target fields are set.
        val generation = advance(EvInstrumentP2pState.Operation.CONNECTING)
        targetAddress = device.address
        targetDevice = device
        connectIssued = false
        // Unlike startDiscovery, peers are read whether or not discovery was accepted, because a
        // device already on the list can still match.
        action("discoverPeers", manager::discoverPeers) { readPeers() }
        // If the target has not reappeared in a peer list within 12 seconds, the operation falls
        // back to IDLE. The generation and connectIssued checks keep this from firing after a
        // connect was issued or a new operation began.
        handler.postDelayed({
            if (!closed && generation == session.generation &&
                state.operation == EvInstrumentP2pState.Operation.CONNECTING && !connectIssued
            ) {
                publish(
                    state.copy(
                        operation = EvInstrumentP2pState.Operation.IDLE,
                        detail = "12 秒内未重新发现选中的仪表"
                    )
                )
                event("connect_failed", state.detail)
            }
        }, 12_000L)
        val connectWaitStartedAtMs = SystemClock.elapsedRealtime()
        // A second timer starts watching for the outcome of negotiation once CONNECT_WAIT_LONG_MS
        // has passed since the request.
        handler.postDelayed({ observeConnectDeadline(generation, connectWaitStartedAtMs) }, CONNECT_WAIT_LONG_MS)
    }

    /**
     * Only watches the wait and never calls cancelConnect or removeGroup. It first runs at 60 s
     * and then reschedules itself every 2 s. It moves the operation to IDLE when a fresh sample
     * shows no group, or when the 90 s hard limit is reached.
     */
    private fun observeConnectDeadline(generation: Long, startedAtMs: Long) {
        if (closed || generation != session.generation ||
            state.operation != EvInstrumentP2pState.Operation.CONNECTING
        ) {
            // 成功 / 失败 / 新操作已经改变状态机：观察停止，代次守卫同时封死迟到回调。
            return
        }
        val waited = SystemClock.elapsedRealtime() - startedAtMs
        // Only the first pass lands in this window. For example, a pass at waited=60,010 ms is
        // below 62,000 and posts the long-wait notice, while the next pass at about 62,010 ms is
        // not, so the notice is not repeated every step.
        if (waited < CONNECT_WAIT_LONG_MS + CONNECT_OBSERVE_STEP_MS) {
            // 60 秒长等：只说明正在等待结果，不取消 / 不拆组 / 不清状态机。
            publish(
                state.copy(
                    detail = "等待已超过 60 秒；系统状态仍在采样，可手动取消"
                )
            )
            event("connect_wait_long", "60s observation only; NO cancelConnect/removeGroup")
        }
        // 只有足够新的系统采样明确报告"当前无组"，状态机才提前收回。
        val sample = state
        // A sample counts as fresh only if it is verified and no older than 6,000 ms. The
        // one-second sampling loop normally keeps this true while the query path works.
        val freshSample = sample.verified &&
            SystemClock.elapsedRealtime() - sample.observedAtMs <= CONNECT_OBSERVE_FRESH_MS
        if (freshSample && sample.link == EvInstrumentP2pState.Link.DISCONNECTED) {
            publish(
                state.copy(
                    operation = EvInstrumentP2pState.Operation.IDLE,
                    detail = "协商未完成，系统已无组"
                )
            )
            event("connect_gave_up", "waited=${waited}ms, link=DISCONNECTED, 状态机收回 IDLE；未触碰射频")
            return
        }
        // Hard limit: with 2 s steps starting at 60 s, the pass at about 90 s gives up even when
        // no fresh DISCONNECTED sample ever arrived.
        if (waited >= CONNECT_GIVE_UP_MS) {
            // 硬上限：即使没有新采样也收回 IDLE，但不调用任何取消 / 拆组接口。
            publish(
                state.copy(
                    operation = EvInstrumentP2pState.Operation.IDLE,
                    detail = "协商未完成，系统状态无法确认"
                )
            )
            event(
                "connect_gave_up",
                "waited=${waited}ms, link=${sample.link}, verified=${sample.verified}, " +
                    "达到硬上限收回 IDLE；未触碰射频"
            )
            return
        }
        handler.postDelayed(
            { observeConnectDeadline(generation, startedAtMs) },
            CONNECT_OBSERVE_STEP_MS
        )
    }

    /**
     * Sends the system connect request for the chosen peer. It runs at most once per generation
     * and reports acceptance, refusal or an exception back through the state.
     */
    private fun issueConnect(device: EvInstrumentDevice, generation: Long) {
        if (generation != session.generation || connectIssued || closed) return
        // Set before the request, so peer-list callbacks that arrive while the request is pending
        // cannot issue a second one.
        connectIssued = true
        val config = WifiP2pConfig().apply {
            deviceAddress = device.address
            wps.setup = WpsInfo.PBC
            // A group-owner intent of 0 is the lowest Wi-Fi Direct preference for becoming group
            // owner, so the instrument is expected to act as GO. Push-button WPS avoids entering a
            // PIN.
            groupOwnerIntent = 0
        }
        event("connect_requested", "name=${device.name}, mac=${device.address}, GOIntent=0, WPS=PBC")
        try {
            manager.connect(channel, config, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    if (generation != session.generation || closed) return
                    event("connect_accepted", "等待系统组网和 IPv4")
                    // Acceptance only means the request was queued. The operation stays CONNECTING
                    // until a query in finish sees READY on the target MAC.
                    refreshConnectionState()
                }

                override fun onFailure(reason: Int) {
                    if (generation != session.generation || closed) return
                    publish(
                        state.copy(
                            operation = EvInstrumentP2pState.Operation.IDLE,
                            detail = "系统拒绝连接: $reason"
                        )
                    )
                    event("connect_failed", state.detail)
                }
            })
        } catch (exception: Exception) {
            publish(
                state.copy(
                    operation = EvInstrumentP2pState.Operation.IDLE,
                    detail = exception.toString()
                )
            )
            event("connect_failed", exception.toString())
        }
    }

    /**
     * Refused while an upload is running or another disconnect is pending. Otherwise it advances
     * to DISCONNECTING and drops the connect target so that finish no longer matches it.
     */
    fun disconnect() = onMain {
        if (!available()) return@onMain
        if (uploading || state.operation == EvInstrumentP2pState.Operation.DISCONNECTING) {
            event("disconnect_rejected", "上传或断开进行中")
            return@onMain
        }
        val generation = advance(EvInstrumentP2pState.Operation.DISCONNECTING)
        targetAddress = null
        targetDevice = null
        // cancelConnect handles a negotiation still in progress, and removeGroup handles a group
        // already formed. Only the removeGroup result triggers a re-query.
        action("cancelConnect", manager::cancelConnect) {}
        action("removeGroup", manager::removeGroup) {
            if (generation == session.generation) refreshConnectionState()
        }
        // If no query has seen DISCONNECTED within 10 seconds, the state machine returns to IDLE
        // with a notice, so the user can retry instead of staying stuck.
        handler.postDelayed({
            if (!closed && generation == session.generation &&
                state.operation == EvInstrumentP2pState.Operation.DISCONNECTING
            ) {
                publish(
                    state.copy(
                        operation = EvInstrumentP2pState.Operation.IDLE,
                        detail = "拆组未确认，请刷新状态后重试"
                    )
                )
                event("disconnect_unconfirmed", state.detail)
            }
        }, 10_000L)
    }

    fun refreshConnectionState() = onMain {
        queryState(null)
    }

    /**
     * Runs a two-step async query, connection info and then group info, guarded by a session query
     * token and a timeout. It turns the answers into a Link value and a socket factory, and gives
     * the published state to the optional callback.
     */
    private fun queryState(callback: ((EvInstrumentP2pState) -> Unit)?) {
        fun finish(
            queryToken: Pair<Long, Long>,
            requestTime: Long,
            observed: EvInstrumentP2pState,
            newFactory: SocketFactory?
        ) {
            // finishQuery admits one finish per token. The first of the real result, the timeout
            // or an exception wins, and the others return here without publishing.
            if (closed || !session.finishQuery(queryToken)) return
            val completionTime = SystemClock.elapsedRealtime()
            // A result judged late by isTimely is still published, but it is marked UNKNOWN and
            // unverified, and its socket factory is thrown away.
            val timely = P2pLabSession.isTimely(requestTime, completionTime)
            val accepted = if (timely) observed else observed.copy(
                link = EvInstrumentP2pState.Link.UNKNOWN,
                verified = false,
                detail = "系统查询超时，丢弃迟到现场"
            )
            factory = if (timely) newFactory else null
            // Completes an operation only when the observation confirms it: DISCONNECTING ends on
            // DISCONNECTED, and CONNECTING ends on READY for the target MAC. Any other result
            // keeps the current operation, and observeConnectDeadline or the timers close it
            // later.
            val operation = if (state.operation ==
                EvInstrumentP2pState.Operation.DISCONNECTING &&
                accepted.link == EvInstrumentP2pState.Link.DISCONNECTED
            ) {
                EvInstrumentP2pState.Operation.IDLE
            } else if (state.operation == EvInstrumentP2pState.Operation.CONNECTING &&
                accepted.link == EvInstrumentP2pState.Link.READY &&
                accepted.deviceAddress.equals(targetAddress, ignoreCase = true)
            ) {
                EvInstrumentP2pState.Operation.IDLE
            } else {
                state.operation
            }
            publish(
                accepted.copy(
                    operation = operation,
                    generation = queryToken.first,
                    queryId = queryToken.second,
                    requestedAtMs = requestTime,
                    observedAtMs = completionTime
                )
            )
            event(
                "query_result",
                "query=${state.queryId}, ms=${state.observedAtMs - requestTime}, " +
                    "${state.link}, verified=${state.verified}, op=$operation, if=${state.interfaceName}, " +
                    "up=${state.interfaceUp}, local=${state.localAddress}, " +
                    "owner=${state.groupOwnerAddress}, mac=${state.deviceAddress}; ${state.detail}"
            )
            // The list is copied and cleared before the callbacks run, so a callback that starts
            // another query adds to a fresh list and is not wiped by this clear.
            val callbacks = queryCallbacks.toList()
            queryCallbacks.clear()
            callbacks.forEach { it(state) }
        }

        // Builds a failure from the current state, so interface and address fields stay while the
        // link is marked UNKNOWN and unverified, with no factory.
        fun failed(
            queryToken: Pair<Long, Long>,
            requestTime: Long,
            detail: String
        ) = finish(
            queryToken,
            requestTime,
            state.copy(
                link = EvInstrumentP2pState.Link.UNKNOWN,
                verified = false,
                detail = detail
            ),
            null
        )

        // Without permission or a channel the query never starts, and the callback gets the
        // UNKNOWN state at once instead of waiting in the queue.
        if (!available()) {
            publish(
                state.copy(
                    link = EvInstrumentP2pState.Link.UNKNOWN,
                    verified = false,
                    detail = "缺少权限或系统 P2P 不可用"
                )
            )
            callback?.invoke(state)
            return
        }
        // The callback is queued before the token is taken. If beginQuery yields null, no request
        // is sent, and the waiter is served by whichever finish runs next.
        callback?.let(queryCallbacks::add)
        val queryToken = session.beginQuery() ?: return
        val requestTime = SystemClock.elapsedRealtime()
        event("query_start", "query=${queryToken.second}, requestedAt=$requestTime")
        // The timeout only reports failure when this token is still current. After a real result
        // has finished, finishQuery also rejects the duplicate.
        handler.postDelayed({
            if (session.isCurrent(queryToken)) {
                failed(queryToken, requestTime, "系统查询回调超过 3 秒，连接状态未确认")
            }
        }, P2pLabSession.QUERY_TIMEOUT_MS)
        try {
            manager.requestConnectionInfo(channel) { info ->
                if (!session.isCurrent(queryToken) || closed) return@requestConnectionInfo
                try {
                    manager.requestGroupInfo(channel) { group ->
                        if (!session.isCurrent(queryToken) || closed) return@requestGroupInfo
                        try {
                            val groupInterface = group?.`interface`
                            val previous = state
                            // The previously known interface is looked up again. Its up flag is
                            // used when the group reports no interface, and it also blocks a
                            // DISCONNECTED verdict while it is still up.
                            val oldInterface = previous.interfaceName?.let(NetworkInterface::getByName)
                            val interfaceValue = groupInterface?.let(NetworkInterface::getByName)
                            val interfaceUp = interfaceValue?.isUp ?: oldInterface?.isUp
                            // Takes the first IPv4 address that is neither loopback nor
                            // link-local, so an interface carrying only 169.254.x.x or IPv6
                            // addresses counts as having no IPv4.
                            val ipv4 = interfaceValue?.inetAddresses?.toList()
                                ?.firstOrNull {
                                    it is Inet4Address &&
                                        !it.isLoopbackAddress &&
                                        !it.isLinkLocalAddress
                                }
                            val owner = info.groupOwnerAddress?.hostAddress
                            // DISCONNECTED needs all three: no group object, no formed group and
                            // no old interface still up. A missing group while the old interface
                            // is up gives UNKNOWN instead.
                            val noGroup = group == null && !info.groupFormed &&
                                oldInterface?.isUp != true
                            val link = when {
                                // 没有组、组未形成且原网口未起来：DISCONNECTED
                                noGroup -> EvInstrumentP2pState.Link.DISCONNECTED

                                // 有组＋正式网口＋IPv4＋GO 地址：可进 HTTP
                                group != null && info.groupFormed &&
                                    interfaceUp == true && ipv4 != null -> {
                                    // Example: group present, formed, interface up and an IPv4
                                    // address found, but the connection info has no owner address;
                                    // this stays FORMING because HTTP has no host to reach.
                                    if (owner.isNullOrBlank()) {
                                        EvInstrumentP2pState.Link.FORMING
                                    } else {
                                        EvInstrumentP2pState.Link.READY
                                    }
                                }

                                group != null && info.groupFormed -> EvInstrumentP2pState.Link.FORMING
                                else -> EvInstrumentP2pState.Link.UNKNOWN
                            }
                            // Finds the system Network whose link properties name the same
                            // interface. The result can be null, and it is passed to the socket
                            // factory as found.
                            val network = if (groupInterface == null) null else {
                                val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE)
                                    as ConnectivityManager
                                connectivityManager.allNetworks.firstOrNull { network ->
                                    connectivityManager.getLinkProperties(network)?.interfaceName == groupInterface
                                }
                            }
                            val socketFactory = if (link == EvInstrumentP2pState.Link.READY) {
                                // The non-null assertion holds because READY is only chosen when
                                // an IPv4 address was found.
                                P2pHttpSocketFactory(network, ipv4!!)
                            } else {
                                null
                            }
                            finish(
                                queryToken,
                                requestTime,
                                previous.copy(
                                    link = link,
                                    verified = link != EvInstrumentP2pState.Link.UNKNOWN,
                                    interfaceName = groupInterface
                                        ?: previous.interfaceName.takeIf { !noGroup },
                                    interfaceUp = interfaceUp ?: oldInterface?.isUp,
                                    localAddress = ipv4?.hostAddress,
                                    groupOwnerAddress = owner,
                                    deviceAddress = group?.owner?.deviceAddress,
                                    detail = "group=${group != null}, formed=${info.groupFormed}, " +
                                        "isGO=${info.isGroupOwner}, network=$network"
                                ),
                                socketFactory
                            )
                        } catch (exception: Exception) {
                            failed(queryToken, requestTime, exception.toString())
                        }
                    }
                } catch (exception: Exception) {
                    failed(queryToken, requestTime, exception.toString())
                }
            }
        } catch (exception: Exception) {
            failed(queryToken, requestTime, exception.toString())
        }
    }

    fun uploadBackgroundImage(
        uri: Uri,
        callback: EvInstrumentSettingCallback
    ) = settingsClient.uploadBackgroundImage(uri, callback)

    /**
     * Runs one HTTP setting request over the P2P link. It claims the uploading flag, confirms
     * readiness with a fresh query, runs the request on the worker thread, and reports exactly
     * once on the main thread.
     */
    internal fun executeSetting(
        name: String,
        callback: EvInstrumentSettingCallback,
        request: (InstrumentSettingsHttpApi, EvInstrumentSettingCallback) -> Unit
    ) = onMain {
        // Settings share the uploading flag with uploads and need an idle state machine, so only
        // one HTTP request runs at a time.
        if (uploading ||
            state.operation != EvInstrumentP2pState.Operation.IDLE ||
            closed
        ) {
            callback.onFailure(
                EvInstrumentSettingResult(
                    success = false,
                    message = "已有操作进行中或客户端已关闭"
                )
            )
            return@onMain
        }
        uploading = true
        queryState { latest ->
            if (!latest.readyForHttp) {
                uploading = false
                callback.onFailure(
                    EvInstrumentSettingResult(
                        success = false,
                        message = "P2P / IPv4 未就绪: ${latest.link}"
                    )
                )
                return@queryState
            }
            // Captured after the query. A connect, disconnect or close that advances the session
            // afterwards turns a success into a failure.
            val generation = session.generation
            val completion = object : EvInstrumentSettingCallback {
                private var completed = false

                override fun onSuccess(result: EvInstrumentSettingResult) =
                    complete(result)

                override fun onFailure(result: EvInstrumentSettingResult) =
                    complete(result)

                private fun complete(result: EvInstrumentSettingResult) = onMain {
                    // Only the first call has any effect, so a request that reports success and
                    // then failure, or an exception after a report, reaches the caller once.
                    if (completed) return@onMain
                    completed = true
                    uploading = false
                    val finalResult = if (generation == session.generation && !closed) {
                        result
                    } else {
                        result.copy(
                            success = false,
                            message = "连接代次已改变，上传结果未确认"
                        )
                    }
                    event(
                        "upload_result",
                        "operation=$name, success=${finalResult.success}, " +
                            "http=${finalResult.httpStatus}, trace=${finalResult.traceId}, " +
                            "body=${finalResult.responseBody}, ${finalResult.message}"
                    )
                    if (finalResult.success) {
                        callback.onSuccess(finalResult)
                    } else {
                        callback.onFailure(finalResult)
                    }
                }
            }
            // The request runs on the worker thread and gets the completion wrapper. complete goes
            // back to main through onMain, so uploading and the listener are only touched on the
            // main thread.
            uploadExecutor.execute {
                try {
                    request(httpApi, completion)
                } catch (exception: Exception) {
                    completion.onFailure(
                        EvInstrumentSettingResult(
                            success = false,
                            message = exception.toString()
                        )
                    )
                }
            }
        }
    }

    /**
     * Refused while an upload is running, so a request cannot lose its completion. After closing,
     * every public call and every late callback stops at the closed checks.
     */
    fun close() = onMain {
        if (closed) return@onMain
        if (uploading) {
            event("close_rejected", "上传仍在进行中")
            return@onMain
        }
        closed = true
        // Advancing the session makes any system callback still in flight fail its generation
        // check.
        session.advance()
        // Removing all messages with a null token stops the sampling loop, query timeouts and
        // connect or disconnect timers in one call.
        handler.removeCallbacksAndMessages(null)
        queryCallbacks.clear()
        listener = null
        app.unregisterReceiver(receiver)
        // WifiP2pManager.Channel.close exists only from Android 8.1. On older versions the channel
        // is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) channel.close()
        uploadExecutor.shutdown()
    }

    /**
     * Starts a new generation. Pending query waiters and the socket factory belong to the old link
     * and are dropped, and the state is marked unverified until a new query confirms it.
     */
    private fun advance(operation: EvInstrumentP2pState.Operation): Long {
        val generation = session.advance()
        queryCallbacks.clear()
        factory = null
        publish(state.copy(operation = operation, verified = false, generation = generation))
        return generation
    }

    /**
     * Calls a WifiP2pManager action and logs its outcome. complete runs only if the client is
     * still open and the generation has not changed. A thrown exception calls complete(false) at
     * once, while the call is still on the stack.
     */
    private fun action(
        name: String,
        call: (
            WifiP2pManager.Channel,
            WifiP2pManager.ActionListener
        ) -> Unit,
        complete: (Boolean) -> Unit
    ) {
        val generation = session.generation
        event("${name}_requested", "generation=$generation")
        try {
            call(channel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() = done(true, "accepted")
                override fun onFailure(reason: Int) = done(false, "reason=$reason")
                private fun done(success: Boolean, detail: String) {
                    event(
                        "${name}_callback",
                        "$detail, issuedGeneration=$generation, current=${session.generation}"
                    )
                    if (!closed && generation == session.generation) complete(success)
                }
            })
        } catch (exception: Exception) {
            event("${name}_exception", exception.toString())
            complete(false)
        }
    }

    /**
     * Android 13 and later check NEARBY_WIFI_DEVICES, and older versions check fine location,
     * which are the permissions that gate P2P discovery on each version.
     */
    private fun available(): Boolean {
        if (closed || !channelAvailable) return false
        val permission =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.NEARBY_WIFI_DEVICES
            else Manifest.permission.ACCESS_FINE_LOCATION
        return app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Does not switch threads itself. Callers in this class run on the main looper, so the
     * listener sees changes in order.
     */
    internal fun publish(value: EvInstrumentP2pState) {
        state = value
        listener?.onStateChanged(value)
    }

    /**
     * Runs the block at once when already on the main looper. Otherwise it posts the block, so a
     * call from another thread returns before the block runs.
     */
    internal fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == handler.looper) block() else handler.post { block() }
    }

    /**
     * Each event is written to logcat and the debug logger with the current generation. The
     * listener hears it later on main and only while the client is open.
     */
    internal fun event(name: String, detail: String) {
        val display = "gen=${session.generation} $detail"
        Log.i("EvP2pHttpLab", "$name $display")
        EvAppDebugLogger.info(
            eventName = "p2p_lab_$name",
            message = display,
            context = mapOf("mode" to "P2P_HTTP_ONLY")
        )
        onMain { if (!closed) listener?.onEvent(name, display) }
    }

    companion object {
        /** 长等告知线：只提示"仍在等待"，不动系统状态。 */
        private const val CONNECT_WAIT_LONG_MS = 60_000L
        /** 采样新鲜度：早于它的系统快照不算"刚确认过无组"。 */
        private const val CONNECT_OBSERVE_FRESH_MS = 6_000L
        /** 观察轮询步长。 */
        private const val CONNECT_OBSERVE_STEP_MS = 2_000L
        /** 协商观察的硬上限：到点收回状态机，不产生任何系统副作用。 */
        private const val CONNECT_GIVE_UP_MS = 90_000L

        /**
         * JvmOverloads also emits a create(Context) overload for Java callers, which uses the
         * default EvInstrumentConfig.
         */
        @JvmStatic
        @JvmOverloads
        fun create(
            context: Context,
            config: EvInstrumentConfig = EvInstrumentConfig()
        ) = EvInstrumentP2pClient(context, config)
    }
}
