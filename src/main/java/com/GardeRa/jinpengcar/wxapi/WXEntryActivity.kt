/*
 * Receives WeChat OpenSDK callbacks in an activity and forwards them to Dart. onCreate and
 * onNewIntent pass the launching intent to IWXAPI.handleIntent, which calls back onReq or onResp
 * on this activity. onResp builds a map from the response, hands it to sendResponseToFlutter, and
 * then finishes the activity. sendResponseToFlutter looks for a FlutterEngine, first through
 * MainActivity's flutterEngine field by reflection, then in FlutterEngineCache under three fixed
 * ids, and invokes "onAuthResponse" on the fluwx channel of the engine it finds. Failures are only
 * logged, so Dart receives nothing when no engine turns up.
 */
package com.GardeRa.jinpengcar.wxapi

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.GardeRa.jinpengcar.MainActivity
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel

/**
 * The WeChat SDK delivers responses to an activity named WXEntryActivity in the wxapi subpackage
 * of the app package, which is why this class lives here.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    /**
     * Set in onCreate. onNewIntent depends on it, which holds because new intents reach only an
     * instance that already exists.
     */
    private lateinit var api: IWXAPI
    /**
     * Must equal the channel name the Dart side listens on. The map keys sent below form the
     * contract with that side.
     */
    private val CHANNEL = "com.jarvanmo/fluwx"
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The last argument, false, turns off the SDK's signature check.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        
        try {
            // A false result means the intent was not a WeChat callback. The activity then
            // finishes at once instead of staying open with no content.
            val handled = api.handleIntent(intent, this)
            Log.d("WXEntryActivity", "handleIntent called, handled: $handled")
            if (!handled) {
                Log.w("WXEntryActivity", "handleIntent returned false, finishing activity")
                finish()
            }
        } catch (e: Exception) {
            Log.e("WXEntryActivity", "Error in handleIntent: ${e.javaClass.simpleName}")
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see the newest callback rather than the launch
        // intent.
        setIntent(intent)
        try {
            // Unlike onCreate, this does not check the result. The activity stays open until
            // onResp finishes it.
            api.handleIntent(intent, this)
            Log.d("WXEntryActivity", "onNewIntent: handleIntent called")
        } catch (e: Exception) {
            Log.e("WXEntryActivity", "Error in onNewIntent handleIntent: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Requests from WeChat are only logged, and no finish call happens here.
     */
    override fun onReq(baseReq: BaseReq) {
        Log.d("WXEntryActivity", "onReq called, type: ${baseReq.type}")
    }

    override fun onResp(baseResp: BaseResp) {
        Log.d("WXEntryActivity", "onResp called, type: ${baseResp.type}, errCode: ${baseResp.errCode}")
        try {
            // The cast relies on the SDK delivering a SendAuth.Resp for COMMAND_SENDAUTH. A
            // ClassCastException falls into the catch below, and the activity still finishes.
            if (baseResp.type == ConstantsAPI.COMMAND_SENDAUTH) {
                val authResp = baseResp as SendAuth.Resp
                Log.d("WXEntryActivity", "SendAuth response - errCode: ${authResp.errCode}")
                
                // Null strings become "" because the map's values are typed as non-null Any.
                val responseData = hashMapOf<String, Any>(
                    "errCode" to authResp.errCode,
                    "errStr" to (authResp.errStr ?: ""),
                    "code" to (authResp.code ?: ""),
                    "state" to (authResp.state ?: ""),
                    "lang" to (authResp.lang ?: ""),
                    "country" to (authResp.country ?: "")
                )
                
                sendResponseToFlutter(responseData)
            } else {
                Log.d("WXEntryActivity", "Other response type: ${baseResp.type}")
                // Non-auth responses go through the same onAuthResponse method. They differ only
                // by carrying "type" and having no "code".
                sendResponseToFlutter(hashMapOf(
                    "errCode" to baseResp.errCode,
                    "errStr" to (baseResp.errStr ?: ""),
                    "type" to baseResp.type
                ))
            }
        } catch (e: Exception) {
            Log.e("WXEntryActivity", "Error processing response: ${e.javaClass.simpleName}")
        } finally {
            // Runs whether or not forwarding succeeded, so each activity instance handles a single
            // response.
            finish()
        }
    }
    
    private fun sendResponseToFlutter(response: HashMap<String, Any>) {
        try {
            Log.d("WXEntryActivity", "Sending response to Flutter")
            // Filled by the first source that works: reflection on MainActivity first, then the
            // engine cache.
            var engine: FlutterEngine? = null
            try {
                // Throws NoSuchFieldException if MainActivity declares no such field. The catch
                // below then leads to the cache lookup.
                val field = MainActivity::class.java.getDeclaredField("flutterEngine")
                field.isAccessible = true
                val mainActivity = getMainActivityInstance()
                if (mainActivity != null) {
                    // as? yields null for a non-engine value, which also leads to the cache
                    // lookup.
                    engine = field.get(mainActivity) as? FlutterEngine
                    Log.d("WXEntryActivity", "Got FlutterEngine from MainActivity via reflection")
                }
            } catch (e: Exception) {
                Log.w("WXEntryActivity", "Failed to get engine via reflection: ${e.javaClass.simpleName}")
            }
            
            if (engine == null) {
                try {
                    val cache = FlutterEngineCache.getInstance()
                    // The ids are tried in order and the first cached engine wins. An engine
                    // cached under any other id ends in "Flutter Engine not found".
                    val engineNames = listOf("flutter_engine", "main_engine", "default_engine")
                    for (name in engineNames) {
                        try {
                            engine = cache.get(name)
                            if (engine != null) {
                                Log.d("WXEntryActivity", "Got FlutterEngine from cache: $name")
                                break
                            }
                        } catch (e: Exception) {
                        }
                    }
                } catch (e: Exception) {
                    Log.w("WXEntryActivity", "Failed to get engine from cache: ${e.javaClass.simpleName}")
                }
            }
            
            if (engine != null) {
                val channel = MethodChannel(
                    engine.dartExecutor.binaryMessenger,
                    CHANNEL
                )
                
                // The result callbacks only log. Because invokeMethod is asynchronous, they can
                // arrive after the finish call in onResp.
                channel.invokeMethod("onAuthResponse", response, object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        Log.d("WXEntryActivity", "Successfully sent response to fluwx")
                    }
                    
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        Log.e("WXEntryActivity", "Error sending response: $errorCode")
                    }
                    
                    override fun notImplemented() {
                        Log.w("WXEntryActivity", "Method not implemented, fluwx may handle it differently")
                    }
                })
                
            } else {
                Log.w("WXEntryActivity", "Flutter Engine not found")
                Log.w("WXEntryActivity", "Note: fluwx plugin should handle this automatically")
            }
        } catch (e: Exception) {
            Log.e("WXEntryActivity", "Error sending response to Flutter: ${e.javaClass.simpleName}")
        }
    }
    
    /**
     * Inspects the top activity of the most recent task through ActivityManager.getRunningTasks, a
     * deprecated call that newer Android releases limit to the caller's own tasks.
     */
    private fun getMainActivityInstance(): MainActivity? {
        return try {
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val tasks = activityManager.getRunningTasks(1)
            if (tasks.isNotEmpty()) {
                val topActivity = tasks[0].topActivity
                if (topActivity?.className == "com.GardeRa.jinpengcar.MainActivity") {
                    null
                } else {
                    null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            // Any failure here yields null, so the caller moves on to the cache lookup.
            Log.w("WXEntryActivity", "Failed to get MainActivity instance: ${e.javaClass.simpleName}")
            null
        }
    }
}
