// Stand-in for the Wi-Fi Direct radio (a device): a Robolectric shadow of WifiP2pManager that
// simulates one nearby instrument. Its name, MAC, group-owner address and group interface come
// from system properties (instrument.name, instrument.mac, instrument.goIp, instrument.interface)
// with defaults that match stubs/instrument/instrument-net.sh. Discovery makes the instrument a
// known peer; a connect to its MAC forms a group, which shows in the connection and group info
// and as a network on the group interface in ConnectivityManager, until removeGroup. As on a
// phone, the group interface is up only while the group stands (`ip link set`, as root).
package com.GardeRa.jinpengcar.host

import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Handler
import android.os.Looper
import java.net.InetAddress
import java.net.NetworkInterface
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiP2pManager

@Implements(WifiP2pManager::class)
class ShadowP2pRadio : ShadowWifiP2pManager() {
    companion object {
        val NAME: String = System.getProperty("instrument.name", "EV-Cluster-4901")
        val MAC: String = System.getProperty("instrument.mac", "02:1a:11:f0:49:01")
        val GO_IP: String = System.getProperty("instrument.goIp", "192.168.49.1")
        val INTERFACE: String = System.getProperty("instrument.interface", "p2p-wlan0-0")
        private const val NETWORK_ID = 4901

        /** False makes the instrument absent: it is neither discovered nor connectable. */
        @JvmStatic var present = true

        /** A reason code that the next connect fails with, once. */
        @JvmStatic var nextConnectFailure: Int? = null

        /** The radio calls made, in order, by name. */
        @JvmStatic val calls: MutableList<String> = mutableListOf()

        @JvmStatic var groupFormed = false
            private set
        private var discovered = false

        @JvmStatic
        @Resetter
        fun resetRadio() {
            present = true
            nextConnectFailure = null
            calls.clear()
            groupFormed = false
            discovered = false
            ShadowWifiP2pManager.reset()
            setInterfaceUp(false)
        }

        private fun setInterfaceUp(up: Boolean) {
            ProcessBuilder("ip", "link", "set", INTERFACE, if (up) "up" else "down")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start().waitFor()
        }

        val groupNetwork = ShadowNetwork.newInstance(NETWORK_ID)
    }

    private val main = Handler(Looper.getMainLooper())

    /**
     * Callbacks always go through the main looper here, whatever looper the channel was
     * initialized with; the real WifiP2pManager calls back on the channel's looper.
     */
    private fun answer(listener: WifiP2pManager.ActionListener?, failure: Int? = null) {
        if (listener != null) main.post { if (failure == null) listener.onSuccess() else listener.onFailure(failure) }
    }

    @Implementation
    protected fun discoverPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
        calls += "discoverPeers"
        discovered = present
        answer(listener)
    }

    @Implementation
    protected fun stopPeerDiscovery(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
        calls += "stopPeerDiscovery"
        answer(listener)
    }

    @Implementation
    protected fun requestPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.PeerListListener) {
        calls += "requestPeers"
        val peers = if (present && discovered) arrayListOf(instrument()) else arrayListOf()
        main.post { listener.onPeersAvailable(WifiP2pDeviceList(peers)) }
    }

    @Implementation
    override fun connect(channel: WifiP2pManager.Channel, config: WifiP2pConfig, listener: WifiP2pManager.ActionListener?) {
        calls += "connect"
        val failure = nextConnectFailure?.also { nextConnectFailure = null }
            ?: WifiP2pManager.ERROR.takeUnless { present && config.deviceAddress.equals(MAC, ignoreCase = true) }
        if (failure == null && !groupFormed) formGroup()
        answer(listener, failure)
    }

    @Implementation
    protected fun cancelConnect(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
        calls += "cancelConnect"
        answer(listener)
    }

    @Implementation
    override fun removeGroup(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
        calls += "removeGroup"
        if (!groupFormed) return answer(listener, WifiP2pManager.ERROR)
        groupFormed = false
        setInterfaceUp(false)
        Shadow.extract<ShadowP2pConnectivityManager>(connectivity()).removeNetwork(groupNetwork)
        answer(listener)
    }

    @Implementation
    override fun requestConnectionInfo(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ConnectionInfoListener) {
        val info = WifiP2pInfo().apply {
            groupFormed = ShadowP2pRadio.groupFormed
            // This device is never reported as group owner here, while real connection info says
            // whether this device owns the group.
            isGroupOwner = false
            groupOwnerAddress = if (groupFormed) InetAddress.getByName(GO_IP) else null
        }
        main.post { listener.onConnectionInfoAvailable(info) }
    }

    @Implementation
    override fun requestGroupInfo(channel: WifiP2pManager.Channel, listener: WifiP2pManager.GroupInfoListener) {
        val group = if (!groupFormed) null else WifiP2pGroup().apply {
            networkName = "DIRECT-$NAME"
            owner = instrument()
            setInterface(INTERFACE)
        }
        main.post { listener.onGroupInfoAvailable(group) }
    }

    private fun instrument() = WifiP2pDevice().apply {
        deviceName = NAME
        deviceAddress = MAC
        status = if (groupFormed) WifiP2pDevice.CONNECTED else WifiP2pDevice.AVAILABLE
    }

    private fun connectivity() =
        RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** The group's network carries the addresses that this machine's group interface really has. */
    private fun formGroup() {
        groupFormed = true
        setInterfaceUp(true)
        val properties = LinkProperties().apply {
            interfaceName = INTERFACE
            NetworkInterface.getByName(INTERFACE)?.interfaceAddresses?.forEach { address ->
                addLinkAddress(LinkAddress(address))
                addRoute(RouteInfo(IpPrefix(address.address, address.networkPrefixLength.toInt()), null, INTERFACE))
            }
        }
        val capabilities = NetworkCapabilities.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_BANDWIDTH_CONSTRAINED)
            .build()
        val info = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
        )
        Shadow.extract<ShadowP2pConnectivityManager>(connectivity())
            .addNetwork(groupNetwork, info, capabilities, properties)
    }
}
