/*
 * Continues a P2P connect attempt once the listened-to action completes. On success it waits
 * delayMs, reads the peer list and checks it for the target address. If the target is missing and
 * shouldRequireTarget is set, the session ends with a failure result. If the target is present, a
 * light cleanup runs and then a 1500 ms cooldown before doConnectWithRetry. Otherwise
 * cleanupAndConnect runs. On failure, cleanupAndConnect runs after the same delay. Every retry
 * path raises retryCount by one and passes the same MethodChannel result along; only the
 * target_not_found branch answers it here.
 */
package com.GardeRa.jinpengcar

import android.net.wifi.p2p.WifiP2pManager
import android.os.Handler
import android.os.Looper
import android.util.Log

import io.flutter.plugin.common.MethodChannel

class RediscoverAndRetryListener(
  private val delayMs: Long,
  private val activity: MainActivity,
  private val sessionId: Long,
  private val manager: WifiP2pManager,
  private val channel: WifiP2pManager.Channel,
  private val retryCount: Int,
  private val reason: Int,
  private val shouldRequireTarget: Boolean,
  private val result: MethodChannel.Result,
  private val targetDeviceAddress: String,
) : WifiP2pManager.ActionListener {
  override fun onSuccess() {
    Handler(Looper.getMainLooper()).postDelayed({
      if (!activity.isSessionCurrent(sessionId)) return@postDelayed
      @Suppress("MissingPermission")
      manager.requestPeers(channel) { peers ->
        if (!activity.isSessionCurrent(sessionId)) return@requestPeers
        // The address match ignores case, so AA:BB and aa:bb count as the same device.
        val targetExists = peers.deviceList.any {
          it.deviceAddress.equals(targetDeviceAddress, ignoreCase = true)
        }
        Log.i(
          "MainActivity",
          "P2P stage=rediscover sid=$sessionId retry=$retryCount reason=${activity.reasonName(reason)} targetExists=$targetExists",
        )
        if (shouldRequireTarget && !targetExists) {
          result.success(
            mapOf(
              "success" to false,
              "message" to "target device not found in peers",
              "reason" to reason,
              "reasonName" to activity.reasonName(reason),
              "stage" to "target_not_found",
            ),
          )
          activity.finishP2pSession()
          return@requestPeers
        }
        if (targetExists) {
          val nextRetry = retryCount + 1
          Log.i(
            "MainActivity",
            "P2P stage=rediscover_short_cleanup sid=$sessionId nextRetry=$nextRetry cooldownMs=1500",
          )
          activity.p2pLightCleanup(manager, channel)
          // This is posted right after p2pLightCleanup returns rather than after any cleanup
          // listener fires, so the 1500 ms is a fixed wait.
          Handler(Looper.getMainLooper()).postDelayed(
            {
              if (!activity.isSessionCurrent(sessionId)) return@postDelayed
              activity.doConnectWithRetry(
                manager,
                channel,
                targetDeviceAddress,
                nextRetry,
                result,
                sessionId,
              )
            },
            1500L,
          )
        } else {
          activity.cleanupAndConnect(
            manager,
            channel,
            targetDeviceAddress,
            retryCount + 1,
            result,
            sessionId,
          )
        }
      }
    }, delayMs)
  }

  override fun onFailure(discoverReason: Int) {
    Log.w("MainActivity", "P2P stage=rediscover_failed reason=$discoverReason")
    Handler(Looper.getMainLooper()).postDelayed({
      activity.cleanupAndConnect(
        manager,
        channel,
        targetDeviceAddress,
        retryCount + 1,
        result,
        sessionId,
      )
    }, delayMs)
  }
}
