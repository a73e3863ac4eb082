/*
 * Passes every available network to MainActivity.bindToP2pNetworkOnNetworkMaybeReady, together
 * with the shared finished flag, rescan runnables, handler and result callback. Each call is
 * tagged with the source label callback_wifi, and the activity decides whether the network can be
 * used.
 */
package com.GardeRa.jinpengcar

import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler

import kotlin.jvm.internal.Ref

/**
 * Wi-Fi 网络回调，onAvailable 时交给绑定流程判断该网络是否已可用于 P2P。
 */
@Suppress("DEPRECATION")
class BindWifiNetworkCallback(
  private val finished: Ref.BooleanRef,
  private val activity: MainActivity,
  private val connectivityManager: ConnectivityManager,
  private val goIp: String,
  private val rescanRunnables: List<Runnable>,
  private val mainHandler: Handler,
  private val onResult: (MainActivity.BindResult) -> Unit,
) : ConnectivityManager.NetworkCallback() {
  override fun onAvailable(network: Network) {
    activity.bindToP2pNetworkOnNetworkMaybeReady(
      finished,
      connectivityManager,
      goIp,
      rescanRunnables,
      mainHandler,
      onResult,
      network,
      "callback_wifi",
    )
  }
}
