/*
 * Schedules the next connectWithRetry call on the main looper when a WifiP2pManager action reports
 * back, whether it succeeded or failed. The peer resolve attempt goes up by one, while the retry
 * count, target and result pass through unchanged.
 */
package com.GardeRa.jinpengcar

import android.net.wifi.p2p.WifiP2pManager
import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.MethodChannel

class ConnectWithRetryActionListener(
  private val peerResolveAttempt: Int,
  private val activity: MainActivity,
  private val sessionId: Long,
  private val manager: WifiP2pManager,
  private val channel: WifiP2pManager.Channel,
  private val targetDeviceAddress: String,
  private val retryCount: Int,
  private val result: MethodChannel.Result,
) : WifiP2pManager.ActionListener {
  override fun onSuccess() {
    // The delay grows by 150 ms per attempt on top of 200 ms, so attempt 0 waits 200 ms and
    // attempt 2 waits 500 ms.
    val delayMs = (peerResolveAttempt * 150L) + 200L
    Handler(Looper.getMainLooper()).postDelayed({
      // If the session changed during the delay, the retry is dropped, so a stale listener cannot
      // start another attempt.
      if (!activity.isSessionCurrent(sessionId)) return@postDelayed
      activity.connectWithRetry(
        manager,
        channel,
        targetDeviceAddress,
        retryCount,
        result,
        peerResolveAttempt + 1,
        sessionId,
      )
    }, delayMs)
  }

  override fun onFailure(reason: Int) {
    // A failure uses a flat 400 ms delay instead of the growing one.
    Handler(Looper.getMainLooper()).postDelayed({
      if (!activity.isSessionCurrent(sessionId)) return@postDelayed
      activity.connectWithRetry(
        manager,
        channel,
        targetDeviceAddress,
        retryCount,
        result,
        peerResolveAttempt + 1,
        sessionId,
      )
    }, 400L)
  }
}
