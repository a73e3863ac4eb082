// Stand-in for the device's connectivity service, beside the Wi-Fi Direct radio stand-in: it
// tells each network callback about the networks that satisfy its request, those present when
// the callback registers and those that the radio adds later, as Android does.
package com.GardeRa.jinpengcar.host

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager

@Implements(ConnectivityManager::class)
class ShadowP2pConnectivityManager : ShadowConnectivityManager() {
    private val requests = LinkedHashMap<ConnectivityManager.NetworkCallback, NetworkRequest>()
    private val main = Handler(Looper.getMainLooper())

    @Implementation
    override fun registerNetworkCallback(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback) {
        super.registerNetworkCallback(request, callback)
        requests[callback] = request
        allNetworks.forEach { announce(it, mapOf(callback to request)) }
    }

    @Implementation
    override fun unregisterNetworkCallback(callback: ConnectivityManager.NetworkCallback) {
        super.unregisterNetworkCallback(callback)
        requests.remove(callback)
    }

    fun addNetwork(network: Network, info: NetworkInfo, capabilities: NetworkCapabilities, properties: LinkProperties) {
        addNetwork(network, info)
        setNetworkCapabilities(network, capabilities)
        setLinkProperties(network, properties)
        announce(network, requests.toMap())
    }

    private fun announce(network: Network, callbacks: Map<ConnectivityManager.NetworkCallback, NetworkRequest>) {
        val capabilities = getNetworkCapabilities(network) ?: return
        // Only onAvailable is posted, unlike Android, which follows it with onCapabilitiesChanged
        // and onLinkPropertiesChanged.
        callbacks.forEach { (callback, request) ->
            if (request.canBeSatisfiedBy(capabilities)) main.post { callback.onAvailable(network) }
        }
    }
}
