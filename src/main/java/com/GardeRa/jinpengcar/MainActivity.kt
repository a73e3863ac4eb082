/*
 * Bridges Flutter platform channels to Wi-Fi Direct connection handling and a few app services. A
 * "connectWithRetry" call opens a numbered session, then runs a chain of callbacks on the main
 * looper: resolve the peer, connect, poll until the group forms, and bind the process to the
 * group's network. Every step checks the session id first, so a newer call or a finished session
 * makes older callbacks stop. The chain answers the Dart result once with a map and clears the
 * session through finishP2pSession. Binding races a ConnectivityManager callback against timed
 * rescans and a timeout, which share a finished flag so that only the first decision binds.
 */
package com.GardeRa.jinpengcar

import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.aliyun.emas.apm.flutter.AlicloudApmPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref

class MainActivity : FlutterActivity() {
    /**
     * Retries, group polls, bind rescans and the bind timeout are all posted here, so session
     * checks and bind decisions run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val audioFocus by lazy { P2pAudioFocusController(applicationContext) }
    private val p2pManager by lazy { getSystemService(WIFI_P2P_SERVICE) as WifiP2pManager }
    /**
     * The channel is created on first use with the main looper, so WifiP2pManager delivers this
     * channel's callbacks on the main thread.
     */
    private val p2pChannel by lazy { p2pManager.initialize(applicationContext, Looper.getMainLooper(), null) }
    private val connectivityManager by lazy { getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager }

    /** Id of the running older-path connect session; 0 when none runs. */
    private val lastSessionId = AtomicLong(0L)

    /**
     * Holds the session whose callbacks may still act, and 0 once the flow has ended. It is
     * volatile so that a read from any thread sees the latest write.
     */
    @Volatile
    private var currentSessionId = 0L

    /**
     * source names the path that decided the bind, such as "await" or "rescan_500". On timeout,
     * network is null, interfaceName is empty and source is "timeout". success is the value
     * bindProcessToNetwork returned.
     */
    class BindResult(
        val success: Boolean,
        val network: Network?,
        val interfaceName: String,
        val source: String,
    )

    /**
     * score comes from evaluate and ranges from 0 to 3. Only positive scores become bind
     * candidates.
     */
    class P2pNetworkEval(val network: Network, val interfaceName: String, val score: Int)

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        val bridge = (application as Application).instrumentP2pBridge

        /**
         * A call is answered by the bridge when handleMethodCall returns true. Only calls it does
         * not claim reach the older connect path and the audio focus methods below.
         */
        MethodChannel(messenger, P2P_CHANNEL).setMethodCallHandler { call, result ->
            if (bridge.handleMethodCall(call, result)) return@setMethodCallHandler
            when (call.method) {
                "connectWithRetry" -> {
                    val address = call.argument<String>("deviceAddress")
                    if (address.isNullOrBlank()) {
                        result.error("INVALID_ARGUMENT", "deviceAddress is required", null)
                    } else {
                        // Each call gets a fresh nonzero id, and storing it makes any earlier
                        // session's pending callbacks stop at their isSessionCurrent check. For
                        // example, a second call stores sid 2, so callbacks of sid 1 return
                        // without answering.
                        val sessionId = lastSessionId.incrementAndGet()
                        currentSessionId = sessionId
                        // The address is trimmed so stray spaces do not defeat the
                        // case-insensitive match against peer addresses. The first round starts
                        // with retry count 0.
                        doConnectWithRetry(p2pManager, p2pChannel, address.trim(), 0, result, sessionId)
                    }
                }
                "pauseExternalAudio" -> result.success(audioFocus.pauseExternalAudio())
                "releaseExternalAudio" -> result.success(audioFocus.release())
                else -> result.notImplemented()
            }
        }
        /**
         * Dart starting to listen hands its sink to the bridge, and cancelling clears it with
         * null.
         */
        EventChannel(messenger, P2P_EVENT_CHANNEL).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                bridge.setEventSink(events)
            }

            override fun onCancel(arguments: Any?) {
                bridge.setEventSink(null)
            }
        })
        MethodChannel(messenger, APP_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "initAfterConsent" -> {
                    PrivacyDeferredInit.initAfterConsent(applicationContext)
                    result.success(true)
                }
                "getUniqueId" -> result.success(DeviceUtils().getUniqueId(applicationContext))
                else -> result.notImplemented()
            }
        }
        QuecIotBridge.register(messenger, applicationContext)
        VideoHardwareDecoderBridge.register(messenger)
        flutterEngine.plugins.add(AlicloudApmPlugin())
        // WXEntryActivity finds the engine here to hand WeChat's answers to Dart.
        FlutterEngineCache.getInstance().put(ENGINE_ID, flutterEngine)
    }

    // ---------------- 旧连接路径（connectWithRetry） ----------------

    fun isSessionCurrent(sessionId: Long): Boolean = sessionId != 0L && sessionId == currentSessionId

    /**
     * Session ids start at 1, so resetting to 0 makes isSessionCurrent false for every id and
     * stops all pending callbacks.
     */
    fun finishP2pSession() {
        currentSessionId = 0L
    }

    /** Answers the session's caller with a failure at [stage] and ends the session. */
    private fun failP2pSession(result: MethodChannel.Result, stage: String, message: String, retryCount: Int) {
        // Failures are still sent through success, not error, so Dart always receives a map that
        // carries the stage and retryCount.
        result.success(
            mapOf("success" to false, "message" to message, "stage" to stage, "retryCount" to retryCount),
        )
        finishP2pSession()
    }

    /**
     * Turns WifiP2pManager failure codes into names for the logs. Any other code keeps its number,
     * for example 7 becomes "UNKNOWN(7)".
     */
    fun reasonName(reason: Int): String = when (reason) {
        WifiP2pManager.ERROR -> "ERROR"
        WifiP2pManager.P2P_UNSUPPORTED -> "P2P_UNSUPPORTED"
        WifiP2pManager.BUSY -> "BUSY"
        WifiP2pManager.NO_SERVICE_REQUESTS -> "NO_SERVICE_REQUESTS"
        else -> "UNKNOWN($reason)"
    }

    /**
     * Entry point of each connect round. retryCount counts the rounds after the first, so with a
     * limit of 3, rounds 0 to 3 run and a call with 4 fails as retry_exhausted. Each round
     * restarts peer resolving at attempt 0.
     */
    fun doConnectWithRetry(
        manager: WifiP2pManager,
        channel: WifiP2pManager.Channel,
        targetDeviceAddress: String,
        retryCount: Int,
        result: MethodChannel.Result,
        sessionId: Long,
    ) {
        if (!isSessionCurrent(sessionId)) return
        if (retryCount > MAX_CONNECT_RETRIES) {
            Log.w(TAG, "P2P stage=retry_exhausted sid=$sessionId retry=$retryCount")
            failP2pSession(result, "retry_exhausted", "P2P connect failed after $MAX_CONNECT_RETRIES retries", retryCount)
            return
        }
        connectWithRetry(manager, channel, targetDeviceAddress, retryCount, result, 0, sessionId)
    }

    /**
     * Reads the current peer list and connects to the peer whose address matches the target,
     * ignoring case. A null list is treated as not found.
     */
    @Suppress("MissingPermission")
    fun connectWithRetry(
        manager: WifiP2pManager,
        channel: WifiP2pManager.Channel,
        targetDeviceAddress: String,
        retryCount: Int,
        result: MethodChannel.Result,
        peerResolveAttempt: Int,
        sessionId: Long,
    ) {
        if (!isSessionCurrent(sessionId)) return
        manager.requestPeers(channel) { peers ->
            if (!isSessionCurrent(sessionId)) return@requestPeers
            val target = peers?.deviceList?.firstOrNull {
                it.deviceAddress.equals(targetDeviceAddress, ignoreCase = true)
            }
            Log.i(TAG, "P2P stage=resolve sid=$sessionId retry=$retryCount attempt=$peerResolveAttempt found=${target != null}")
            if (target == null) {
                // Each resolve attempt starts a discovery; ConnectWithRetryActionListener reads the
                // peers again after its back-off.
                if (peerResolveAttempt < MAX_PEER_RESOLVE_ATTEMPTS) {
                    // Attempts below MAX_PEER_RESOLVE_ATTEMPTS (5) start a discovery. Once the
                    // attempt counter reaches 5 without a match, the session fails as
                    // target_not_found.
                    manager.discoverPeers(
                        channel,
                        ConnectWithRetryActionListener(
                            peerResolveAttempt, this, sessionId, manager, channel,
                            targetDeviceAddress, retryCount, result,
                        ),
                    )
                } else {
                    failP2pSession(result, "target_not_found", "target device not found in peers", retryCount)
                }
                return@requestPeers
            }
            // The same request the instrument SDK builds: push-button WPS and the lowest
            // group-owner intent, so the instrument becomes group owner.
            val config = WifiP2pConfig().apply {
                deviceAddress = target.deviceAddress
                wps.setup = WpsInfo.PBC
                groupOwnerIntent = 0
            }
            // onSuccess only means the request was accepted. Group formation is confirmed
            // afterwards by polling in awaitGroupAndBind.
            manager.connect(channel, config, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    if (!isSessionCurrent(sessionId)) return
                    awaitGroupAndBind(manager, channel, retryCount, result, sessionId, 0)
                }

                override fun onFailure(reason: Int) {
                    if (!isSessionCurrent(sessionId)) return
                    Log.w(TAG, "P2P stage=connect_failed sid=$sessionId reason=${reasonName(reason)}")
                    // BUSY goes through cleanup and a cooldown, and counts as a new retry. Any
                    // other reason rediscovers through RediscoverAndRetryListener, which receives
                    // the delay, the reason and the current retry count.
                    if (reason == WifiP2pManager.BUSY) {
                        cleanupAndConnect(manager, channel, targetDeviceAddress, retryCount + 1, result, sessionId)
                    } else {
                        // From the second retry on, a target that vanished ends the session.
                        manager.discoverPeers(
                            channel,
                            RediscoverAndRetryListener(
                                REDISCOVER_DELAY_MS, this@MainActivity, sessionId, manager, channel,
                                retryCount, reason, retryCount > 0, result, targetDeviceAddress,
                            ),
                        )
                    }
                }
            })
        }
    }

    /**
     * Cancels the pending connect, removes the group and stops discovery without waiting for their
     * listeners. After a 1.5 s cooldown it re-enters doConnectWithRetry, which applies the retry
     * limit. For example, BUSY in round 3 arrives here with 4, and after the cooldown the session
     * fails as retry_exhausted.
     */
    fun cleanupAndConnect(
        manager: WifiP2pManager,
        channel: WifiP2pManager.Channel,
        targetDeviceAddress: String,
        retryCount: Int,
        result: MethodChannel.Result,
        sessionId: Long,
    ) {
        if (!isSessionCurrent(sessionId)) return
        Log.i(TAG, "P2P stage=busy_cleanup sid=$sessionId retry=$retryCount cooldownMs=$BUSY_COOLDOWN_MS")
        manager.cancelConnect(channel, P2pCleanupForBusyCancelConnectListener())
        manager.removeGroup(channel, P2pCleanupForBusyRemoveGroupListener())
        manager.stopPeerDiscovery(channel, P2pCleanupForBusyStopDiscoveryListener())
        mainHandler.postDelayed({
            if (!isSessionCurrent(sessionId)) return@postDelayed
            doConnectWithRetry(manager, channel, targetDeviceAddress, retryCount, result, sessionId)
        }, BUSY_COOLDOWN_MS)
    }

    /**
     * Only cancels a pending connect; the group and any running discovery are left alone.
     */
    fun p2pLightCleanup(manager: WifiP2pManager, channel: WifiP2pManager.Channel) {
        manager.cancelConnect(channel, P2pLightCleanupListener())
    }

    /** Polls the connection info until the group has formed, then binds to its network and answers. */
    private fun awaitGroupAndBind(
        manager: WifiP2pManager,
        channel: WifiP2pManager.Channel,
        retryCount: Int,
        result: MethodChannel.Result,
        sessionId: Long,
        attempt: Int,
    ) {
        // Polls every 500 ms. Attempts 0 to 30 make 31 reads, roughly 15 s in total, before the
        // session fails as group_not_formed.
        manager.requestConnectionInfo(channel) { info ->
            if (!isSessionCurrent(sessionId)) return@requestConnectionInfo
            val goIp = info?.groupOwnerAddress?.hostAddress
            // Both the formed flag and a non-blank group owner address are required, because that
            // address is later used to pick the network to bind.
            if (info?.groupFormed != true || goIp.isNullOrBlank()) {
                if (attempt < GROUP_WAIT_ATTEMPTS) {
                    mainHandler.postDelayed({
                        if (isSessionCurrent(sessionId)) {
                            awaitGroupAndBind(manager, channel, retryCount, result, sessionId, attempt + 1)
                        }
                    }, GROUP_POLL_MS)
                } else {
                    failP2pSession(result, "group_not_formed", "P2P group not formed", retryCount)
                }
                return@requestConnectionInfo
            }
            // awaitP2pNetwork blocks, so it runs off the main thread; binding then runs on main.
            Thread {
                // Blocks for up to 8 s and returns null on timeout. bindToP2pNetwork still scans
                // all networks when given null.
                val awaited = awaitP2pNetwork(connectivityManager, goIp, NETWORK_WAIT_MS)
                mainHandler.post {
                    // The session is checked again because it may have ended or been replaced
                    // during the background wait.
                    if (!isSessionCurrent(sessionId)) return@post
                    bindToP2pNetwork(connectivityManager, goIp, awaited) { bind ->
                        if (!isSessionCurrent(sessionId)) return@bindToP2pNetwork
                        Log.i(TAG, "P2P stage=connected sid=$sessionId bound=${bind.success} source=${bind.source}")
                        // The answer reports success even when the bind failed. stage is
                        // "network_bound" or "group_formed", so Dart treats a formed group as
                        // connected and reads networkBound separately.
                        result.success(
                            mapOf(
                                "success" to true,
                                "message" to "P2P connected",
                                "stage" to if (bind.success) "network_bound" else "group_formed",
                                "goIp" to goIp,
                                "isGroupOwner" to info.isGroupOwner,
                                "networkBound" to bind.success,
                                "interfaceName" to bind.interfaceName,
                                "bindSource" to bind.source,
                                "retryCount" to retryCount,
                            ),
                        )
                        finishP2pSession()
                    }
                }
            }.start()
        }
    }

    // ---------------- P2P 网络绑定 ----------------

    /**
     * Looks for the group's network on every Wi-Fi availability callback and on a few rescans;
     * the first round that finds a candidate binds the process to the best one. Past the last
     * rescan the bind is given up.
     */
    private fun bindToP2pNetwork(
        connectivityManager: ConnectivityManager,
        goIp: String,
        awaited: Network?,
        onResult: (BindResult) -> Unit,
    ) {
        // Shared by the rescans, the network callback, the timeout and the first check. The first
        // of them to set it decides, and the later ones return without acting.
        val finished = Ref.BooleanRef()
        // Collects every rescan and the timeout, so the winner can remove all pending work from
        // the handler.
        val rescanRunnables = ArrayList<Runnable>()
        var callback: ConnectivityManager.NetworkCallback? = null
        // callback is assigned only after this lambda is built, but the lambda reads the variable
        // when it runs, so it unregisters the registered callback. runCatching covers the case
        // where the callback is no longer registered.
        val finish: (BindResult) -> Unit = { bind ->
            callback?.let { runCatching { connectivityManager.unregisterNetworkCallback(it) } }
            onResult(bind)
        }
        // Schedules rescans at 500, 1500 and 3000 ms, tagged "rescan_500", "rescan_1500" and
        // "rescan_3000". All of them fall before the 6 s timeout.
        BIND_RESCAN_DELAYS_MS.forEach { delayMs ->
            val rescan = Runnable {
                bindToP2pNetworkOnNetworkMaybeReady(
                    finished, connectivityManager, goIp, rescanRunnables, mainHandler, finish, null, "rescan_$delayMs",
                )
            }
            rescanRunnables += rescan
            mainHandler.postDelayed(rescan, delayMs)
        }
        val giveUp = Runnable {
            if (finished.element) return@Runnable
            finished.element = true
            finish(BindResult(false, null, "", "timeout"))
        }
        rescanRunnables += giveUp
        // If nothing has bound after 6 s, the bind is reported as failed with source "timeout".
        mainHandler.postDelayed(giveUp, BIND_TIMEOUT_MS)
        callback = BindWifiNetworkCallback(
            finished, this, connectivityManager, goIp, rescanRunnables, mainHandler, finish,
        )
        connectivityManager.registerNetworkCallback(
            p2pNetworkRequest(),
            callback,
        )
        // The first check runs at once with the awaited network, which may be null, and tags its
        // result "await".
        bindToP2pNetworkOnNetworkMaybeReady(
            finished, connectivityManager, goIp, rescanRunnables, mainHandler, finish, awaited, "await",
        )
    }

    /**
     * Runs one bind round. The given network is considered first, then every network, after
     * dropping duplicates and networks that look like home Wi-Fi. The rest are scored, those
     * scoring 0 are dropped, and the first one after ordering with ScoreDescendingComparator wins.
     */
    fun bindToP2pNetworkOnNetworkMaybeReady(
        finished: Ref.BooleanRef,
        connectivityManager: ConnectivityManager,
        goIp: String,
        rescanRunnables: List<Runnable>,
        mainHandler: Handler,
        onResult: (BindResult) -> Unit,
        network: Network?,
        source: String,
    ) {
        // Callbacks may come from another thread; the decision is taken on the main thread only.
        mainHandler.post {
            if (finished.element) return@post
            val candidates = (listOfNotNull(network) + connectivityManager.allNetworks)
                .distinct()
                .filterNot { isLikelyHomeWifiNotP2p(connectivityManager, it, goIp) }
                .map { evaluate(connectivityManager, it, goIp) }
                .filter { it.score > 0 }
                .sortedWith(ScoreDescendingComparator())
            // When no candidate qualifies, finished stays false, so a later rescan, the callback
            // or the timeout can still decide.
            val winner = candidates.firstOrNull() ?: return@post
            finished.element = true
            // Removes the remaining rescans and the timeout, so none of them runs after the
            // decision.
            rescanRunnables.forEach(mainHandler::removeCallbacks)
            // Routes this process's sockets over the chosen network by default. A false return is
            // still reported through onResult rather than retried.
            val bound = connectivityManager.bindProcessToNetwork(winner.network)
            Log.i(TAG, "P2P stage=bind source=$source iface=${winner.interfaceName} score=${winner.score} bound=$bound")
            onResult(BindResult(bound, winner.network, winner.interfaceName, source))
        }
    }

    /** A match of the group owner's address counts twice as much as a "p2p" interface name. */
    private fun evaluate(connectivityManager: ConnectivityManager, network: Network, goIp: String): P2pNetworkEval {
        // For example, a network whose address covers the group owner and whose interface is named
        // "p2p-wlan0-0" scores 3. A group owner match alone scores 2, a "p2p" name alone scores 1,
        // and neither scores 0, which drops the network.
        val interfaceName = connectivityManager.getLinkProperties(network)?.interfaceName.orEmpty()
        val score = (if (networkMatchesInstrumentGoIp(connectivityManager, network, goIp)) 2 else 0) +
            (if (interfaceName.contains("p2p", ignoreCase = true)) 1 else 0)
        return P2pNetworkEval(network, interfaceName, score)
    }

    /** A Wi-Fi network with internet access that does not reach the group owner is the home Wi-Fi. */
    fun isLikelyHomeWifiNotP2p(connectivityManager: ConnectivityManager, network: Network, goIp: String): Boolean {
        // A network with no capabilities is not treated as home Wi-Fi, so it stays a candidate.
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            !networkMatchesInstrumentGoIp(connectivityManager, network, goIp)
    }

    /** True when one of the network's addresses or non-default routes covers the group owner. */
    fun networkMatchesInstrumentGoIp(connectivityManager: ConnectivityManager, network: Network, goIp: String): Boolean {
        val properties = connectivityManager.getLinkProperties(network) ?: return false
        // goIp comes from hostAddress and so is a literal address, which getByName parses without
        // a lookup. An address that cannot be parsed means no match.
        val target = runCatching { InetAddress.getByName(goIp) }.getOrNull() ?: return false
        return properties.linkAddresses.any { IpPrefix(it.address, it.prefixLength).contains(target) } ||
            properties.routes.any { !it.isDefaultRoute && it.matches(target) }
    }

    /** Wi-Fi networks, with or without internet access: the group's network has none. */
    private fun p2pNetworkRequest(): NetworkRequest = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build()

    /** Waits on a background thread for a network that can carry the instrument's traffic. */
    private fun awaitP2pNetwork(connectivityManager: ConnectivityManager, goIp: String, timeoutMs: Long): Network? {
        // found and the latch are handed to AwaitNetworkMatchingCallback. The wait ends when the
        // latch reaches zero or timeoutMs passes.
        val found = Ref.ObjectRef<Network?>()
        val latch = CountDownLatch(1)
        val callback = AwaitNetworkMatchingCallback(found, this, connectivityManager, goIp, latch)
        connectivityManager.registerNetworkCallback(
            p2pNetworkRequest(),
            callback,
        )
        try {
            // The return value of await is ignored, so after the wait found is read either way,
            // and it is still null if nothing was stored.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        } finally {
            // Unregistering in finally removes the callback even if the wait is interrupted.
            runCatching { connectivityManager.unregisterNetworkCallback(callback) }
        }
        return found.element
    }

    companion object {
        private const val TAG = "MainActivity"
        /**
         * The channel names must equal the strings the Dart side uses.
         */
        const val P2P_CHANNEL = "com.GardeRa.jinpengcar/p2p"
        const val P2P_EVENT_CHANNEL = "com.GardeRa.jinpengcar/p2p/events"
        const val APP_CHANNEL = "com.GardeRa.jinpengcar/app"
        /**
         * The key under which the engine is stored in FlutterEngineCache for other activities to
         * look up.
         */
        const val ENGINE_ID = "main_engine"

        /**
         * Allows rounds 0 to 3, which is four connect attempts in all.
         */
        private const val MAX_CONNECT_RETRIES = 3
        private const val MAX_PEER_RESOLVE_ATTEMPTS = 5
        private const val REDISCOVER_DELAY_MS = 1_500L
        private const val BUSY_COOLDOWN_MS = 1_500L
        private const val GROUP_POLL_MS = 500L
        private const val GROUP_WAIT_ATTEMPTS = 30
        private const val NETWORK_WAIT_MS = 8_000L
        private val BIND_RESCAN_DELAYS_MS = longArrayOf(500L, 1_500L, 3_000L)
        private const val BIND_TIMEOUT_MS = 6_000L
    }
}
