/*
 * Exposes an IoT SDK to Flutter through one method channel and one event channel, and reaches
 * every SDK class only by reflection on class-name strings. Calls arrive at onMethodCall. It
 * handles init, login and logout directly and looks up every other method name in devCalls, whose
 * builder turns the Dart argument map into SDK arguments. A matching service method is then
 * invoked with a proxied HTTP callback appended. The initialized flag is set by a successful init
 * and cleared by logout, and it gates login and device calls. Asynchronous SDK callbacks reach
 * Dart through reply, which posts to the main looper after JSON results become nested maps and
 * lists.
 */
package com.GardeRa.jinpengcar

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.lang.reflect.Method
import java.lang.reflect.Proxy

import org.json.JSONArray
import org.json.JSONObject

/**
 * 移远 IoT SDK -> Flutter MethodChannel/EventChannel 桥接。
 *
 * 全部通过反射访问 SDK，桥本身不引用移远的任何符号；SDK 未接入时
 * `isAvailable` 返回 false，其余调用返回 SDK_NOT_LINKED 等错误码。
 * 调用中的 Throwable 都被捕获并映射为 Flutter 错误码。
 */

class QuecIotBridge(private val context: Context) :
    MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * reply and emit post through this main-looper handler, so MethodChannel.Result and EventSink
     * are touched on the platform main thread even when SDK callbacks arrive on other threads.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by onListen and cleared by onCancel. emit reads it inside the posted runnable, so an
     * event posted after cancellation is dropped by the safe call.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Only init sets this and only logout clears it. loginByAuthCode and dispatchDeviceCall answer
     * NOT_INITIALIZED while it is false.
     */
    private var initialized = false

    // method 名 -> (IDevService.方法名, 入参构造器)，构造器吃 Map 出 Array。
    // 数值型键缺失时取默认值，字段缺失不抛异常。
    private val devCalls: Map<String, Pair<String, (Map<String, Any?>) -> Array<Any?>>>

    /**
     * Builders for direct arguments never produce nulls, because str falls back to an empty string
     * and num to its default. For example, listDevices with an empty map yields ["", 1, 50]. Bean
     * builders yield an empty array when the bean class cannot be loaded or constructed, which
     * dispatchDeviceCall reports as INVALID_ARG. Array order is positional for the SDK call, and
     * unbindDevice puts deviceKey before productKey.
     */
    init {
        // 构造器需要 [this]（访问 str()/long() 等实例 helper），在 init{} 内赋值。
        devCalls = mapOf(
            "listDevices" to ("queryUserDeviceList" to { args: Map<String, Any?> ->
                arrayOf<Any?>(str(args, "productKey"), num(args, "page", 1), num(args, "pageSize", 50))
            }),
            "queryProductTSL" to ("queryProductTSL" to { args: Map<String, Any?> ->
                arrayOf<Any?>(str(args, "productKey"))
            }),
            "readProperties" to ("getPropertyDataList" to { args: Map<String, Any?> ->
                buildBean(CLS_DEVICE_CODE_LIST) {
                    set("setPk", str(args, "productKey"))
                    set("setDk", str(args, "deviceKey"))
                    set("setAttributeCode", str(args, "code"))
                    set("setStartTimestamp", str(args, "startMs"))
                    set("setEndTimestamp", str(args, "endMs"))
                }?.let { arrayOf<Any?>(it) } ?: emptyArray<Any?>()
            }),
            "locationHistory" to ("getLocationHistory" to { args: Map<String, Any?> ->
                buildBean(CLS_TRACK_BEAN) {
                    set("setPk", str(args, "productKey"))
                    set("setDk", str(args, "deviceKey"))
                    set("setStartTimestamp", str(args, "startMs"))
                    set("setEndTimestamp", str(args, "endMs"))
                }?.let { arrayOf<Any?>(it) } ?: emptyArray<Any?>()
            }),
            "listCronJobs" to ("getCronJobList" to { args: Map<String, Any?> ->
                buildBean(CLS_CLOUD_TIMING_LIST) {
                    set("setProductKey", str(args, "productKey"))
                    set("setDeviceKey", str(args, "deviceKey"))
                    set("setPage", num(args, "page", 1))
                    set("setPageSize", num(args, "pageSize", 50))
                }?.let { arrayOf<Any?>(it) } ?: emptyArray<Any?>()
            }),
            "saveCronJob" to ("addCornJob" to { args: Map<String, Any?> ->
                // 映射为 CloudTiming Bean。
                buildBean(CLS_CLOUD_TIMING) {
                    set("setRuleId", str(args, "jobId"))
                    set("setProductKey", str(args, "productKey"))
                    set("setDeviceKey", str(args, "deviceKey"))
                    set("setType", str(args, "type"))
                    set("setEnabled", bool(args, "enabled", true))
                    set("setDayOfWeek", str(args, "dayOfWeek"))
                }?.let { arrayOf<Any?>(it) } ?: emptyArray<Any?>()
            }),
            "deleteCronJobs" to ("batchDeleteCronJob" to { args: Map<String, Any?> ->
                buildBean(CLS_BATCH_DELETE_TIMING) {
                    set("setRuleIdList", strList(args, "jobIds"))
                }?.let { arrayOf<Any?>(it) } ?: emptyArray<Any?>()
            }),
            "checkUpgrade" to ("getUserIsHaveDeviceUpgrade" to { args: Map<String, Any?> ->
                arrayOf<Any?>(str(args, "deviceKey"))
            }),
            "upgradeStatus" to ("getUpgradeStatus" to { args: Map<String, Any?> ->
                arrayOf<Any?>(str(args, "productKey"), str(args, "deviceKey"))
            }),
            "setAutoUpgrade" to ("setAutoUpgradeSwitch" to { args: Map<String, Any?> ->
                arrayOf<Any?>(str(args, "productKey"), str(args, "deviceKey"), str(args, "value"))
            }),
            "getAutoUpgrade" to ("getAutoUpgradeSwitch" to { args: Map<String, Any?> ->
                arrayOf<Any?>(str(args, "productKey"), str(args, "deviceKey"))
            }),
            "confirmUpgrade" to ("userConfirmUpgrade" to { args: Map<String, Any?> ->
                buildBean(CLS_UPGRADE_PLAN) {
                    set("setPlanId", long(args, "planId", 0L))
                    set("setProductKey", str(args, "productKey"))
                    set("setDeviceKey", str(args, "deviceKey"))
                    set("setOperType", num(args, "operType", 0))
                }?.let { arrayOf<Any?>(it) } ?: emptyArray<Any?>()
            }),
            "bindDevice" to ("bindDeviceSn" to { args: Map<String, Any?> ->
                arrayOf<Any?>(str(args, "productKey"), str(args, "deviceKey"), str(args, "sn"))
            }),
            "unbindDevice" to ("unBindDevice" to { args: Map<String, Any?> ->
                arrayOf<Any?>(str(args, "deviceKey"), str(args, "productKey"))
            })
        )
    }

    // ---------------- MethodCall 分发 ----------------

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // isAvailable answers synchronously and needs no init. Every name other than these four
        // goes to dispatchDeviceCall, which answers UNSUPPORTED for names absent from devCalls.
        when (call.method) {
            "isAvailable" -> result.success(isSdkAvailable())
            "init" -> init(call, result)
            "loginByAuthCode" -> loginByAuthCode(call, result)
            "logout" -> logout(result)
            else -> dispatchDeviceCall(call, result)
        }
    }

    // ---------------- 事件回传 ----------------

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // Only one sink is kept, so a second listener replaces the first.
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        // After this, emit silently drops events until the next onListen.
        eventSink = null
    }

    // ---------------- SDK 导入守卫 ----------------

    private fun isSdkAvailable(): Boolean {
        // 核心入口类均可加载即视为可用。
        return clazz(CLS_APP_SDK) != null &&
            clazz(CLS_USER_SERVICE) != null &&
            clazz(CLS_DEV_SERVICE) != null
    }

    /**
     * Catching Throwable turns missing classes, linkage errors and failing static initializers
     * alike into null. Every SDK lookup goes through here, so callers read null as the SDK not
     * being linked.
     */
    private fun clazz(name: String): Class<*>? = try {
        Class.forName(name)
    } catch (_: Throwable) {
        null
    }

    // ---------------- 初始化 ----------------

    /**
     * 先 `QuecUserServiceManager.getInstance().init(app)` /
     * `QuecDeviceServiceManager.getInstance().init(app)`，
     * 再 `QuecIotAppSdk.getInstance().startWithUserDomain(app, domain,
     * secret, QuecCloudServiceType.QuecCloudServiceTypeChina)`。
     */
    private fun init(call: MethodCall, result: MethodChannel.Result) {
        // The SDK entry class is checked before the arguments, so SDK_NOT_LINKED takes precedence
        // over INVALID_ARG.
        val appSdk = clazz(CLS_APP_SDK)
        if (appSdk == null) {
            result.error(ERR_SDK_NOT_LINKED, "QuecIoT SDK 未接入", null)
            return
        }
        // Absent and null arguments both become "", so the emptiness check below rejects them the
        // same way as an explicit empty string.
        val userDomain = call.argument<String>("userDomain") ?: ""
        val userDomainSecret = call.argument<String>("userDomainSecret") ?: ""
        if (userDomain.isEmpty() || userDomainSecret.isEmpty()) {
            result.error(ERR_INVALID_ARG, "userDomain / userDomainSecret 不能为空", null)
            return
        }

        try {
            // result.error returns Unit, so this early return both replies and leaves init.
            val app = context.applicationContext as? Application
                ?: return result.error(ERR_UNKNOWN, "context 不是 Application", null)

            // 服务类型枚举：QuecCloudServiceType.QuecCloudServiceTypeChina
            val serviceTypeClass = clazz(CLS_SERVICE_TYPE)
                ?: return result.error(ERR_SDK_NOT_LINKED, "缺少云服务类型枚举", null)
            // getField reads the public static enum constant by name, with a null receiver because
            // it is static. The service region is fixed to this one constant.
            val serviceType = serviceTypeClass.getField("QuecCloudServiceTypeChina").get(null)

            // 在 startWithUserDomain 之前初始化各 Manager，失败时忽略。
            runCatching { initManagerInstance(CLS_USER_MANAGER, app) }
            // Both manager inits are best effort. initManagerInstance returns quietly when a class
            // is absent, and runCatching swallows reflection errors, so startup continues either
            // way.
            runCatching { initManagerInstance(CLS_DEV_MANAGER, app) }

            // The null receiver is used because getInstance is static.
            val sdk = appSdk.getMethod("getInstance").invoke(null)
            // getMethod needs the exact declared parameter types. A mismatch throws
            // NoSuchMethodException into the catch below, which answers UNKNOWN.
            appSdk.getMethod(
                "startWithUserDomain",
                Application::class.java, String::class.java, String::class.java,
                serviceTypeClass
            ).invoke(sdk, app, userDomain, userDomainSecret, serviceType)

            // Reached only when startWithUserDomain returns without throwing. Calling init again
            // reruns the whole sequence.
            initialized = true
            Log.d(TAG, "init ok domain=$userDomain")
            result.success(true)
        } catch (t: Throwable) {
            Log.w(TAG, "init failed", t)
            // Reflection wraps SDK exceptions in InvocationTargetException, whose message may be
            // null, hence the fallback text.
            result.error(ERR_UNKNOWN, t.message ?: "初始化失败", null)
        }
    }

    /**
     * Calls the static getInstance and then init(Application) on the result. Reflection failures
     * propagate to the caller's runCatching.
     */
    private fun initManagerInstance(managerClass: String, app: Application) {
        val cls = clazz(managerClass) ?: return
        val instance = cls.getMethod("getInstance").invoke(null)
        cls.getMethod("init", Application::class.java).invoke(instance, app)
    }

    // ---------------- 扫码授权换会话 ----------------

    /**
     * 调用 `IUserService.loginByAuthCode(authCode, QuecResultCallback)`，用授权码换取会话。
     */
    private fun loginByAuthCode(call: MethodCall, result: MethodChannel.Result) {
        val authCode = call.argument<String>("authCode") ?: ""
        if (authCode.isEmpty()) {
            result.error(ERR_INVALID_ARG, "authCode 为空", null)
            return
        }
        // authCode is validated before the initialized flag, so an empty code reports INVALID_ARG
        // even before init.
        if (!initialized) {
            result.error(ERR_NOT_INITIALIZED, "SDK 尚未初始化", null)
            return
        }

        val service = userService()
        if (service == null) {
            result.error(ERR_SDK_NOT_LINKED, "IUserService 不可用", null)
            return
        }

        try {
            // If the callback interface cannot be loaded, this throws NullPointerException, and
            // the catch below reports it as UNKNOWN.
            val cbClass = clazz(CLS_RESULT_CALLBACK)!!
            // The proxy implements the callback interface. onSuccess ignores its arguments and
            // reports true, and onFail reports a fixed message. Both go through reply, so Dart is
            // answered on the main thread whatever thread the SDK calls back on.
            val cb = Proxy.newProxyInstance(
                cbClass.classLoader,
                arrayOf(cbClass)
            ) { _, method, _ ->
                when (method.name) {
                    "onSuccess" -> {
                        Log.d(TAG, "loginByAuthCode success")
                        reply(result, true)
                    }
                    "onFail" -> reply(result, null, ERR_UNKNOWN, "授权码换取会话失败")
                }
                // The handler's return value becomes the proxied method's return value.
                null
            }

            // The Dart result is answered later by the proxy callback. Only synchronous failures
            // of lookup or invocation reach the catch.
            service.javaClass.getMethod(
                "loginByAuthCode", String::class.java, cbClass
            ).invoke(service, authCode, cb)
        } catch (t: Throwable) {
            Log.w(TAG, "loginByAuthCode failed", t)
            result.error(ERR_UNKNOWN, t.message ?: "换会话失败", null)
        }
    }

    // ---------------- 登出 ----------------

    /**
     * 调用 `IUserService.userLogout(IHttpCallBack)`，再清掉 QuecTokenManager 中的 Token。
     */
    private fun logout(result: MethodChannel.Result) {
        // logout always answers success. The no-op callbacks mean the server-side outcome is
        // neither awaited nor reported, and failures are only logged.
        try {
            val service = userService()
            if (service != null) {
                // A missing callback interface throws here and is logged by the catch, which
                // leaves token clearing and flag reset still to run.
                val httpCbClass = clazz(CLS_HTTP_CALLBACK)!!
                service.javaClass.getMethod("userLogout", httpCbClass)
                    .invoke(service, httpCallback({}, {}))
            }
        } catch (t: Throwable) {
            Log.w(TAG, "userLogout failed", t)
        }
        runCatching {
            // Safe calls skip clearing when the token class is missing. runCatching covers a
            // missing method or a throwing clearToken.
            clazz(CLS_TOKEN_MANAGER)?.getMethod("clearToken")?.invoke(null)
        }
        // Cleared even if the server logout failed, so device calls answer NOT_INITIALIZED until
        // init runs again.
        initialized = false
        result.success(true)
    }

    // ---------------- 设备控制通道（反射通配拦截） ----------------

    private fun dispatchDeviceCall(call: MethodCall, result: MethodChannel.Result) {
        // Checks run in a fixed order: unknown name (UNSUPPORTED), then the initialized flag, then
        // service availability.
        val spec = devCalls[call.method] ?: run {
            result.error(ERR_UNSUPPORTED, "未接入的桥方法：${call.method}", null)
            return
        }
        if (!initialized) {
            result.error(ERR_NOT_INITIALIZED, "SDK 尚未初始化", null)
            return
        }

        val service = devService()
        if (service == null) {
            result.error(ERR_SDK_NOT_LINKED, "IDevService 不可用", null)
            return
        }

        try {
            // 入参不是 Map 时按空 Map 处理。
            @Suppress("UNCHECKED_CAST")
            val args = call.arguments as? Map<String, Any?> ?: emptyMap()
            // Non-map arguments have already become an empty map. The builder then supplies
            // defaults, so only a failed bean build leaves this array empty.
            val sdkArgs = spec.second(args)
            // An empty array means buildBean returned null. Either case stops the call before any
            // SDK method lookup.
            if (sdkArgs.isEmpty() || sdkArgs.any { it == null }) {
                result.error(ERR_INVALID_ARG, "入参构造失败：${call.method}", null)
                return
            }

            // Both callbacks answer through reply. Success JSON is converted by jsonToPayload
            // first, and failures use the Throwable's message or a fallback.
            val httpCb = httpCallback(
                { json -> reply(result, jsonToPayload(json)) },
                { t -> reply(result, null, ERR_UNKNOWN, t.message ?: "设备接口返回失败") }
            )

            // 末位追加回调。先按参数类型在类及父类中查找，再按参数个数匹配 public 方法。
            val paramTypes = sdkArgs.map { it!!.javaClass }.toTypedArray<Class<*>>()
            // The types come from the runtime classes of the arguments, so Int values appear as
            // java.lang.Integer. When no declared method has exactly those types, findMethod falls
            // back to any public method with the same name and one more parameter. For listDevices
            // that means queryUserDeviceList with four parameters.
            val method = findMethod(service.javaClass, spec.first, paramTypes)
                ?: return result.error(
                    ERR_UNSUPPORTED,
                    "SDK 无匹配方法 ${spec.first}(${paramTypes.joinToString { it.simpleName }})",
                    null
                )
            // The callback is appended as the final argument, and reflection unboxes Integer or
            // Long for primitive parameters. The result arrives later through httpCb.
            method.invoke(service, *(sdkArgs + httpCb))
        } catch (t: Throwable) {
            Log.w(TAG, "${call.method} failed", t)
            result.error(ERR_UNKNOWN, t.message ?: "调用失败", null)
        }
    }

    // ---------------- 服务实例获取 ----------------

    private fun userService(): Any? = serviceFromFactory(CLS_USER_FACTORY, CLS_USER_SERVICE)

    /**
     * Both service getters resolve the instance afresh through its factory on every call. They
     * return null when the factory or interface class is missing or when the lookup throws.
     */
    private fun devService(): Any? = serviceFromFactory(CLS_DEV_FACTORY, CLS_DEV_SERVICE)

    /**
     * 从 Factory 取服务实例：
     * `XxxServiceFactory.getInstance().getService(IXxxService.class)`。
     * Factory.getInstance 是 static，getService 是实例方法（非 static）。
     */
    private fun serviceFromFactory(factoryClass: String, serviceInterface: String): Any? {
        val factory = clazz(factoryClass) ?: return null
        val iface = clazz(serviceInterface) ?: return null
        return try {
            val inst = factory.getMethod("getInstance").invoke(null)
            // getService is an instance method, so it is invoked on the factory singleton with the
            // interface's Class object as argument.
            factory.getMethod("getService", Class::class.java).invoke(inst, iface)
        } catch (t: Throwable) {
            Log.w(TAG, "getService(${iface.simpleName}) failed", t)
            null
        }
    }

    // ---------------- 回调代理构造 ----------------

    private fun httpCallback(
        onJson: (String) -> Unit,
        onFail: (Throwable) -> Unit
    ): Any {
        // Throws NullPointerException when the callback interface is missing. Both callers invoke
        // this inside a try.
        val cbClass = clazz(CLS_HTTP_CALLBACK)!!
        return Proxy.newProxyInstance(
            cbClass.classLoader,
            arrayOf(cbClass)
        ) { _, method, args ->
            when (method.name) {
                "onSuccess" -> {
                    // A missing or non-String first argument becomes "", which jsonToPayload turns
                    // into an empty map.
                    val json = args?.firstOrNull() as? String
                    onJson(json ?: "")
                }
                "onFail" -> {
                    // Without a Throwable argument, the placeholder's message "unknown" becomes
                    // the error message sent to Dart.
                    val t = args?.firstOrNull() as? Throwable ?: RuntimeException("unknown")
                    onFail(t)
                }
            }
            // Null is returned for every proxied method, including ones other than onSuccess and
            // onFail.
            null
        }
    }

    /**
     * Two passes are made: an exact parameter-type match walking up the superclass chain, then a
     * public method with the given name and argTypes.size + 1 parameters to leave room for the
     * trailing callback.
     */
    private fun findMethod(
        cls: Class<*>,
        name: String,
        argTypes: Array<Class<*>>
    ): Method? {
        // 先按声明参数类型精确匹配（含父类），再回退到按名字和参数个数（含末位回调）匹配。
        var c: Class<*>? = cls
        while (c != null) {
            try {
                // getDeclaredMethod finds non-public methods too, but only those declared on c
                // itself. Superclasses are visited one by one, and interfaces are not walked in
                // this pass.
                return c.getDeclaredMethod(name, *argTypes)
            } catch (_: Throwable) {
                // continue to super
            }
            c = c.superclass
        }
        // Class.methods includes inherited and interface public methods. With several overloads of
        // the same name and count, the first in reflection order wins, and that order is not
        // specified.
        return cls.methods.firstOrNull { m ->
            m.name == name && m.parameterCount == argTypes.size + 1
        }
    }

    // ---------------- Bean 构造 ----------------

    /**
     * 按名字调 Bean 的单参 setter。
     * 值按 setter 的第一参数类型转换，转换失败时跳过该字段。
     */
    private inner class BeanSetter(private val target: Any) {
        /**
         * Null values, missing setters and uncoercible values all skip the field quietly, so a
         * bean can come back with some fields unset.
         */
        fun set(setterName: String, value: Any?) {
            if (value == null) return
            // Picks the first public single-argument method with that name, so among overloads
            // reflection order decides.
            val m = target.javaClass.methods.firstOrNull { it.name == setterName && it.parameterCount == 1 }
                ?: return
            // coerce returns null when conversion fails. For example, "abc" for an Int setter is
            // skipped rather than set to zero.
            val coerced = coerce(m.parameterTypes[0], value) ?: return
            // A throwing setter is only logged, and the bean is still returned to the caller.
            runCatching { m.invoke(target, coerced) }
                .onFailure { Log.w(TAG, "$setterName failed", it) }
        }
    }

    /**
     * Returns null when the class is absent, when no no-argument constructor can be used, or when
     * construction throws. The devCalls builders turn that null into an empty argument array.
     */
    private fun buildBean(className: String, fill: BeanSetter.() -> Unit): Any? {
        val cls = clazz(className) ?: return null
        return try {
            val bean = cls.getDeclaredConstructor().newInstance()
            // fill runs with BeanSetter as its receiver, which is how the set(...) calls in
            // devCalls resolve. Because set catches its own invocation errors, failures here come
            // mostly from construction.
            fill(BeanSetter(bean!!))
            bean
        } catch (t: Throwable) {
            Log.w(TAG, "buildBean($className) failed", t)
            null
        }
    }

    /**
     * Conversion is chosen by the setter's parameter type. For example, 50 becomes "50" for
     * String, "42" becomes 42 for Int, and 3.7 becomes 3 for Int because toInt truncates. Any
     * other type accepts the value only when it is assignable.
     */
    private fun coerce(type: Class<*>, value: Any): Any? = when (type) {
        String::class.java -> value.toString()
        Int::class.javaPrimitiveType, Int::class.javaObjectType ->
            (value as? Number)?.toInt() ?: value.toString().toIntOrNull()
        Long::class.javaPrimitiveType, Long::class.javaObjectType ->
            (value as? Number)?.toLong() ?: value.toString().toLongOrNull()
        // Non-Boolean values compare their text with "true", ignoring case, so "TRUE" gives true
        // and "yes" or 1 give false rather than null.
        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType ->
            (value as? Boolean) ?: value.toString().equals("true", true)
        // Only Number values convert to Double. A string such as "1.5" yields null, so the field
        // is skipped.
        Double::class.javaPrimitiveType, Double::class.javaObjectType ->
            (value as? Number)?.toDouble()
        else -> if (type.isAssignableFrom(value.javaClass)) value else null
    }

    // ---------------- Map 取值 helpers ----------------

    private fun str(m: Map<String, Any?>, k: String): String = (m[k] as? String)?.trim() ?: ""

    /**
     * Only Number values count. 2.9 truncates to 2, and a string "5" falls back to the default.
     */
    private fun num(m: Map<String, Any?>, k: String, default: Int): Int =
        (m[k] as? Number)?.toInt() ?: default

    private fun long(m: Map<String, Any?>, k: String, default: Long): Long =
        (m[k] as? Number)?.toLong() ?: default

    /**
     * Only a real Boolean is used, so a string "false" yields the default, which saveCronJob sets
     * to true.
     */
    private fun bool(m: Map<String, Any?>, k: String, default: Boolean): Boolean =
        (m[k] as? Boolean) ?: default

    /**
     * A non-list gives an empty list. Elements are converted with toString, so a null element
     * becomes "null".
     */
    private fun strList(m: Map<String, Any?>, k: String): List<String> =
        (m[k] as? List<*>)?.map { it.toString() } ?: emptyList()

    // ---------------- JSON 解析（字符串 -> Map/List） ----------------

    private fun jsonToPayload(json: String): Any? {
        // A blank response, including the "" substituted for a missing onSuccess argument, becomes
        // an empty map.
        if (json.isBlank()) return emptyMap<String, Any?>()
        return try {
            when {
                // The check does not trim. Input with leading whitespace, such as " {}", falls
                // through to the value wrapper.
                json.startsWith("[") -> jsonArrayToList(JSONArray(json))
                json.startsWith("{") -> jsonObjectToMap(JSONObject(json))
                else -> mapOf("value" to json)
            }
        } catch (_: Throwable) {
            // Malformed JSON is returned unparsed under raw rather than failing the call.
            mapOf("raw" to json)
        }
    }

    /**
     * Nested objects and arrays recurse through jsonValue, so the result contains only maps, lists
     * and plain values.
     */
    private fun jsonObjectToMap(obj: JSONObject): Map<String, Any?> =
        obj.keys().asSequence().associateWith { k -> jsonValue(obj.opt(k)) }

    private fun jsonArrayToList(arr: JSONArray): List<Any?> =
        (0 until arr.length()).map { jsonValue(arr.opt(it)) }

    private fun jsonValue(v: Any?): Any? = when (v) {
        is JSONObject -> jsonObjectToMap(v)
        is JSONArray -> jsonArrayToList(v)
        // JSONObject.NULL becomes Kotlin null. Other leaves such as String, Boolean, Integer, Long
        // and Double pass through unchanged.
        JSONObject.NULL -> null
        else -> v
    }

    /**
     * A null errorCode means success. Each Result must be answered only once, which holds while
     * each SDK callback fires once.
     */
    private fun reply(
        result: MethodChannel.Result,
        payload: Any?,
        errorCode: String? = null,
        errorMessage: String? = null
    ) {
        main.post {
            if (errorCode == null) result.success(payload)
            else result.error(errorCode, errorMessage, null)
        }
    }

    /**
     * Events are wrapped as a map with the keys type and payload, and are posted so the sink is
     * used on the main thread.
     */
    private fun emit(type: String, payload: Map<String, Any?>) {
        main.post {
            eventSink?.success(mapOf("type" to type, "payload" to payload))
        }
    }

    companion object {
        /**
         * These channel names must match the names the Dart side uses to build its MethodChannel
         * and EventChannel.
         */
        const val METHOD_CHANNEL = "com.GardeRa.jinpengcar/quec_iot"
        const val EVENT_CHANNEL = "com.GardeRa.jinpengcar/quec_iot/events"
        private const val TAG = "QuecIotBridge"

        // 错误码
        private const val ERR_NOT_INITIALIZED = "NOT_INITIALIZED"
        /**
         * These strings are sent to Dart as PlatformException codes.
         */
        private const val ERR_NO_SESSION = "NO_SESSION"
        private const val ERR_INVALID_ARG = "INVALID_ARG"
        private const val ERR_SDK_NOT_LINKED = "SDK_NOT_LINKED"
        private const val ERR_UNSUPPORTED = "UNSUPPORTED"
        private const val ERR_UNKNOWN = "UNKNOWN"

        // 反射目标类名（不 import，仅作字符串常量供 Class.forName 使用）
        private const val CLS_APP_SDK = "com.quectel.sdk.iot.QuecIotAppSdk"
        /**
         * Each name is resolved at runtime through clazz. A misspelt name produces no compile
         * error and shows up only as SDK_NOT_LINKED, a skipped step or a null bean.
         */
        private const val CLS_SERVICE_TYPE = "com.quectel.sdk.iot.QuecCloudServiceType"
        private const val CLS_USER_SERVICE = "com.quectel.app.usersdk.userservice.IUserService"
        private const val CLS_DEV_SERVICE = "com.quectel.app.device.deviceservice.IDevService"
        private const val CLS_USER_FACTORY = "com.quectel.app.usersdk.utils.UserServiceFactory"
        private const val CLS_DEV_FACTORY = "com.quectel.app.device.utils.DeviceServiceFactory"
        private const val CLS_USER_MANAGER = "com.quectel.app.usersdk.utils.QuecUserServiceManager"
        private const val CLS_DEV_MANAGER = "com.quectel.app.device.utils.QuecDeviceServiceManager"
        private const val CLS_TOKEN_MANAGER = "com.quectel.app.quecnetwork.utils.QuecTokenManager"
        private const val CLS_RESULT_CALLBACK = "com.quectel.app.usersdk.QuecResultCallback"
        private const val CLS_HTTP_CALLBACK = "com.quectel.app.quecnetwork.httpservice.IHttpCallBack"
        private const val CLS_DEVICE_CODE_LIST = "com.quectel.app.device.bean.DeviceCodeList"
        private const val CLS_TRACK_BEAN = "com.quectel.app.device.bean.TrackBean"
        private const val CLS_CLOUD_TIMING_LIST = "com.quectel.app.device.bean.CloudTimingList"
        private const val CLS_CLOUD_TIMING = "com.quectel.app.device.bean.CloudTiming"
        private const val CLS_BATCH_DELETE_TIMING = "com.quectel.app.device.bean.BatchDeleteCloudTiming"
        private const val CLS_UPGRADE_PLAN = "com.quectel.app.device.bean.UpgradePlan"

        /**
         * Double-checked locking on a volatile field keeps one bridge per process, so its
         * initialized flag and event sink outlive re-registration.
         */
        @Volatile
        private var instance: QuecIotBridge? = null

        fun register(messenger: BinaryMessenger, context: Context) {
            // Later register calls reuse the existing bridge, and its first context is kept even
            // when a different context is passed.
            val bridge = instance ?: synchronized(this) {
                instance ?: QuecIotBridge(context.applicationContext).also { instance = it }
            }
            // Handlers are attached on every call, so a new messenger, such as one from a new
            // engine, gets the same bridge.
            MethodChannel(messenger, METHOD_CHANNEL).setMethodCallHandler(bridge)
            EventChannel(messenger, EVENT_CHANNEL).setStreamHandler(bridge)
            Log.d(TAG, "registered")
        }
    }
}
