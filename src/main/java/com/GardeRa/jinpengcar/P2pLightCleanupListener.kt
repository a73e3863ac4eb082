/*
 * Empty ActionListener; callers get no signal whether the step succeeded.
 */
package com.GardeRa.jinpengcar

import android.net.wifi.p2p.WifiP2pManager

/** 轻量 P2P 清理用的监听，成功/失败均不额外处理。 */
class P2pLightCleanupListener : WifiP2pManager.ActionListener {
  override fun onSuccess() {}

  override fun onFailure(reason: Int) {}
}
