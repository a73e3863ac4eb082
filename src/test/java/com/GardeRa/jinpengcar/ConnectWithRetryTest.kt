/*
 * Drives MainActivity's connectWithRetry path against ShadowP2pRadio. Tests set that shadow
 * radio's peer presence and next connect failure, and they read its call log in order. @Before
 * builds a host, grants nearby Wi-Fi devices and grants consent, so every test starts with the SDK
 * initialised. The tests check the answer map, the exact order of radio calls after a failed
 * connect, whether P2P session 1 is still current, and which network the process is bound to.
 */
package com.GardeRa.jinpengcar

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pManager
import com.GardeRa.jinpengcar.host.AppHost
import com.GardeRa.jinpengcar.host.ShadowP2pConnectivityManager
import com.GardeRa.jinpengcar.host.ShadowP2pRadio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo

/** MainActivity's older connect path, from the P2P channel's connectWithRetry to a bound network. */
@RunWith(RobolectricTestRunner::class)
class ConnectWithRetryTest {
    private lateinit var host: AppHost
    /**
     * The getter looks up the service on every access rather than caching it.
     */
    private val connectivity
        get() = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Before
    fun consent() {
        host = AppHost()
        host.grantNearbyWifiDevices()
        host.call(MainActivity.APP_CHANNEL, "initAfterConsent")
    }

    /**
     * The call is given up to 60_000 ms, which leaves room for the repeated discovery rounds that
     * the not-found case goes through.
     */
    private fun connectWithRetry() =
        host.call(MainActivity.P2P_CHANNEL, "connectWithRetry", mapOf("deviceAddress" to ShadowP2pRadio.MAC), 60_000).map

    @Test
    fun presentInstrumentConnectsAndBindsTheProcessToItsNetwork() {
        val answer = connectWithRetry()
        assertEquals(true, answer["success"])
        assertEquals("192.168.49.1", answer["goIp"])
        assertEquals(true, answer["networkBound"])
        assertEquals(ShadowP2pRadio.groupNetwork, connectivity.boundNetworkForProcess)
        assertFalse(host.activity.isSessionCurrent(1))
    }

    @Test
    fun absentInstrumentIsResolvedAgainThenNotFound() {
        // With the peer absent, the call answers target_not_found after exactly five discoverPeers
        // calls in total. An empty address is refused up front with INVALID_ARGUMENT.
        ShadowP2pRadio.present = false
        val answer = connectWithRetry()
        assertEquals("target_not_found", answer["stage"])
        assertEquals(5, ShadowP2pRadio.calls.count { it == "discoverPeers" })
        assertFalse(host.activity.isSessionCurrent(1))
        assertEquals("INVALID_ARGUMENT", host.call(MainActivity.P2P_CHANNEL, "connectWithRetry", mapOf("deviceAddress" to "")).errorCode)
    }

    @Test
    fun busyConnectIsCleanedUpAndOtherFailuresRediscover() {
        // After a BUSY failure, the answer counts one retry. The three radio calls right after the
        // failed connect must be cancelConnect, removeGroup and stopPeerDiscovery, in that order.
        ShadowP2pRadio.nextConnectFailure = WifiP2pManager.BUSY
        assertEquals(1, connectWithRetry()["retryCount"])
        val afterBusy = ShadowP2pRadio.calls.dropWhile { it != "connect" }.drop(1).take(3)
        assertEquals(listOf("cancelConnect", "removeGroup", "stopPeerDiscovery"), afterBusy)

        // The log is cleared so that dropWhile below starts at this run's first connect rather
        // than the previous run's.
        ShadowP2pRadio.calls.clear()
        // After an ERROR failure, the code rediscovers and asks for peers before connecting again.
        // It then succeeds with a retry count of 1.
        ShadowP2pRadio.nextConnectFailure = WifiP2pManager.ERROR
        val answer = connectWithRetry()
        assertEquals(true, answer["success"])
        assertEquals(1, answer["retryCount"])
        assertEquals(
            listOf("connect", "discoverPeers", "requestPeers", "cancelConnect", "requestPeers", "connect"),
            ShadowP2pRadio.calls.dropWhile { it != "connect" },
        )
    }

    @Test
    fun retryOfAnEndedSessionDoesNothing() {
        ShadowP2pRadio.present = false
        // dart.call returns without waiting for an answer. After 100 ms the session is current.
        // Once the session is finished, 5_000 ms of idling adds no radio calls, and the pending
        // reply is never answered.
        val reply = host.dart.call(MainActivity.P2P_CHANNEL, "connectWithRetry", mapOf("deviceAddress" to ShadowP2pRadio.MAC))
        host.idleFor(100)
        assertTrue(host.activity.isSessionCurrent(1))
        host.activity.finishP2pSession()
        val calls = ShadowP2pRadio.calls.size
        host.idleFor(5_000)
        assertEquals(calls, ShadowP2pRadio.calls.size)
        assertFalse(reply.done)
    }

    @Test
    fun bindingPrefersTheGroupOwnersNetworkAndSkipsHomeWifi() {
        val shadow = Shadow.extract<ShadowP2pConnectivityManager>(connectivity)
        val info = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
        )
        fun network(id: Int, iface: String, address: String, internet: Boolean) = ShadowNetwork.newInstance(id).also {
            val capabilities = NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            if (internet) capabilities.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val properties = LinkProperties().apply {
                interfaceName = iface
                addLinkAddress(LinkAddress(address))
            }
            shadow.addNetwork(it, info, capabilities.build(), properties)
        }
        val home = network(7001, "wlan0", "192.168.1.20/24", internet = true)
        val otherP2p = network(7002, "p2p-dev-wlan0", "10.0.0.2/24", internet = false)

        val answer = connectWithRetry()
        assertEquals("p2p-wlan0-0", answer["interfaceName"])
        assertEquals(ShadowP2pRadio.groupNetwork, connectivity.boundNetworkForProcess)
        assertTrue(host.activity.isLikelyHomeWifiNotP2p(connectivity, home, "192.168.49.1"))
        assertFalse(host.activity.isLikelyHomeWifiNotP2p(connectivity, otherP2p, "192.168.49.1"))
        assertFalse(host.activity.networkMatchesInstrumentGoIp(connectivity, otherP2p, "192.168.49.1"))
    }
}
