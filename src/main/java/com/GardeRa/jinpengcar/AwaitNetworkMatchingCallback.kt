/*
 * Accepts the first available network that fits the instrument link, stores it in the shared ref
 * and counts down the latch so the waiting caller can continue. A network passes when it is not
 * judged home Wi-Fi and it either matches the GO IP or has an interface name containing p2p.
 */
package com.GardeRa.jinpengcar

import android.net.ConnectivityManager
import android.net.Network
import android.util.Log

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

/**
 * 等待可用作仪表 P2P 连接的网络出现的回调：忽略家庭 Wi-Fi，接受与仪表 GO IP 匹配或接口名含 p2p 的网络。
 */
@Suppress("DEPRECATION")
class AwaitNetworkMatchingCallback(
  private val found: Ref.ObjectRef<Network?>,
  private val activity: MainActivity,
  private val connectivityManager: ConnectivityManager,
  private val goIp: String,
  private val latch: CountDownLatch,
) : ConnectivityManager.NetworkCallback() {
  override fun onAvailable(network: Network) {
    // After a network is stored, later callbacks return at once, so the first accepted network
    // stays in place.
    if (found.element != null) return
    if (activity.isLikelyHomeWifiNotP2p(connectivityManager, network, goIp)) {
      Log.i("MainActivity", "awaitP2pNetwork ignore home wifi")
      return
    }
    if (!activity.networkMatchesInstrumentGoIp(connectivityManager, network, goIp)) {
      val interfaceName = connectivityManager.getLinkProperties(network)
        ?.interfaceName
        .orEmpty()
      if (!interfaceName.contains("p2p", ignoreCase = true)) {
        Log.i(
          "MainActivity",
          "awaitP2pNetwork ignore non-instrument network iface=$interfaceName",
        )
        return
      }
    }
    found.element = network
    latch.countDown()
  }
}
