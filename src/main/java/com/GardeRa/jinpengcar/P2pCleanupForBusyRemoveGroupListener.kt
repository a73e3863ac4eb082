/*
 * Implements ActionListener with empty callbacks; neither success nor the failure reason is acted
 * on.
 */
package com.GardeRa.jinpengcar

import android.net.wifi.p2p.WifiP2pManager

/** P2P 忙场景下清理用的监听，成功/失败均不额外处理。 */
class P2pCleanupForBusyRemoveGroupListener : WifiP2pManager.ActionListener {
  override fun onSuccess() {}

  override fun onFailure(reason: Int) {}
}
