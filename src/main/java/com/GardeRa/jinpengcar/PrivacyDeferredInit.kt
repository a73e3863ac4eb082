/*
 * Runs Firebase, ML Kit, AGConnect and then the current bridge SDK initialization, in that order.
 * A volatile done flag is read once without the lock and again inside it, so concurrent callers do
 * not repeat a finished sequence. Each third-party SDK is reached by reflection on a fixed class
 * and static method. A missing class or a failing call is logged rather than thrown.
 */
package com.GardeRa.jinpengcar

import android.content.Context
import android.util.Log

/**
 * 用户同意隐私政策后才执行的 SDK 初始化（Firebase、ML Kit、AGConnect 及仪表 P2P SDK），只执行一次。
 * 各 SDK 通过反射加载，不在 classpath 上时跳过。
 */
object PrivacyDeferredInit {
  private const val TAG = "PrivacyDeferredInit"

  @Volatile
  private var done = false

  fun initAfterConsent(context: Context) {
    if (done) return
    synchronized(this) {
      // Checked again under the lock because another thread may have finished the sequence while
      // this one waited.
      if (done) return
      val app = context.applicationContext
      tryInitializeFirebase(app)
      tryInitializeMlKit(app)
      tryInitializeAGConnect(app)
      // If no bridge is current, this step is skipped and done still becomes true. If
      // initializeSdk throws, done stays false and the whole sequence runs again on the next call.
      InstrumentP2pBridge.current?.initializeSdk()
      done = true
    }
  }

  /**
   * Returns true only once initAfterConsent has completed the sequence.
   */
  fun isConsentGranted(): Boolean = done

  private fun tryInitializeAGConnect(context: Context) {
    try {
      val clazz = Class.forName("com.huawei.agconnect.AGConnectInstance")
      val initialize = clazz.getMethod("initialize", Context::class.java)
      initialize.invoke(null, context)
      Log.d(TAG, "AGConnectInstance.initialize after consent")
    } catch (_: ClassNotFoundException) {
      Log.d(TAG, "AGConnect not on classpath, skip")
    } catch (e: Exception) {
      Log.w(TAG, "AGConnect init skipped: ${e.javaClass.simpleName}")
    }
  }

  private fun tryInitializeFirebase(context: Context) {
    try {
      val firebaseAppClass = Class.forName("com.google.firebase.FirebaseApp")
      val getApps = firebaseAppClass.getMethod("getApps", Context::class.java)
      val apps = getApps.invoke(null, context) as List<*>
      // initializeApp runs only when getApps returns an empty list, so an existing app is left
      // alone.
      if (apps.isEmpty()) {
        val initializeApp = firebaseAppClass.getMethod("initializeApp", Context::class.java)
        initializeApp.invoke(null, context)
        Log.d(TAG, "FirebaseApp.initializeApp after consent")
      } else {
        Log.d(TAG, "FirebaseApp already initialized")
      }
    } catch (_: ClassNotFoundException) {
      Log.d(TAG, "Firebase not on classpath, skip")
    } catch (e: Exception) {
      Log.w(TAG, "Firebase init skipped: ${e.javaClass.simpleName}")
    }
  }

  private fun tryInitializeMlKit(context: Context) {
    try {
      val clazz = Class.forName("com.google.mlkit.common.sdkinternal.MlKitContext")
      val initializeIfNeeded = clazz.getMethod("initializeIfNeeded", Context::class.java)
      initializeIfNeeded.invoke(null, context)
      Log.d(TAG, "MlKitContext.initializeIfNeeded after consent")
    } catch (_: ClassNotFoundException) {
      Log.d(TAG, "ML Kit not on classpath, skip")
    } catch (e: Exception) {
      Log.w(TAG, "ML Kit init skipped: ${e.javaClass.simpleName}")
    }
  }
}
