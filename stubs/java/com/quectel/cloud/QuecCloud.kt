// Stand-in for the Quectel IoT cloud (a server that commands other machines, not rebuilt): a
// small in-memory cloud behind the Quectel SDK stand-in. It keeps the user domain the SDK starts
// with, the login session, the user's bound devices, what devices report (properties,
// locations), cron jobs, auto-upgrade switches and upgrade plans. Device-side calls (report*,
// publishUpgrade) play the devices and the operator.
package com.quectel.cloud

import org.json.JSONArray
import org.json.JSONObject

object QuecCloud {
    class Device(val productKey: String, val deviceKey: String, val sn: String, val boundAt: Long)
    class Record(val productKey: String, val deviceKey: String, val code: String, val value: Any, val at: Long)
    class Location(val productKey: String, val deviceKey: String, val lat: Double, val lng: Double, val at: Long)
    class CronJob(val ruleId: String, val productKey: String, val deviceKey: String, val type: String, val enabled: Boolean, val dayOfWeek: String)
    class UpgradePlan(val planId: Long, val productKey: String, var operType: Int? = null)

    var userDomain: String? = null
        private set
    var token: String? = null
        private set
    val devices = LinkedHashMap<String, Device>()
    val records = ArrayList<Record>()
    val locations = ArrayList<Location>()
    val cronJobs = LinkedHashMap<String, CronJob>()
    val autoUpgrade = HashMap<String, String>()
    val plans = LinkedHashMap<Long, UpgradePlan>()
    private var nextRuleId = 1

    class Refused(message: String) : Exception(message)

    @Synchronized
    fun start(domain: String, secret: String) {
        if (domain.isBlank() || secret.isBlank()) throw Refused("user domain and secret are required")
        userDomain = domain
    }

    @Synchronized
    fun login(authCode: String): String {
        if (userDomain == null) throw Refused("SDK not started")
        if (authCode.isBlank()) throw Refused("auth code is empty")
        return "token-${authCode.hashCode().toUInt()}-${System.nanoTime()}".also { token = it }
    }

    @Synchronized
    fun logout() {
        token = null
    }

    /** Runs a user call against the cloud's state; refused without a login session. */
    @Synchronized
    fun <T> session(block: QuecCloud.() -> T): T {
        if (token == null) throw Refused("not logged in: user session missing or expired")
        return block()
    }

    fun key(productKey: String, deviceKey: String) = "$productKey/$deviceKey"

    fun device(productKey: String, deviceKey: String): Device =
        devices[key(productKey, deviceKey)] ?: throw Refused("device $deviceKey is not bound to this user")

    fun deviceByKey(deviceKey: String): Device =
        devices.values.firstOrNull { it.deviceKey == deviceKey } ?: throw Refused("device $deviceKey is not bound to this user")

    fun bind(productKey: String, deviceKey: String, sn: String): Device {
        if (productKey.isBlank() || deviceKey.isBlank()) throw Refused("productKey and deviceKey are required")
        return devices.getOrPut(key(productKey, deviceKey)) { Device(productKey, deviceKey, sn, System.currentTimeMillis()) }
    }

    fun unbind(deviceKey: String, productKey: String) {
        device(productKey, deviceKey)
        devices.remove(key(productKey, deviceKey))
        cronJobs.values.removeIf { it.productKey == productKey && it.deviceKey == deviceKey }
    }

    fun saveCronJob(job: CronJob): CronJob {
        device(job.productKey, job.deviceKey)
        val saved = if (job.ruleId.isNotBlank()) job else CronJob("rule-${nextRuleId++}", job.productKey, job.deviceKey, job.type, job.enabled, job.dayOfWeek)
        cronJobs[saved.ruleId] = saved
        return saved
    }

    /** The newest upgrade plan for the device's product that the user has not answered yet. */
    fun pendingPlan(productKey: String): UpgradePlan? =
        plans.values.lastOrNull { it.productKey == productKey && it.operType == null }

    // ---------------- device and operator side ----------------

    @Synchronized
    fun reportProperty(productKey: String, deviceKey: String, code: String, value: Any, at: Long = System.currentTimeMillis()) {
        records += Record(productKey, deviceKey, code, value, at)
    }

    @Synchronized
    fun reportLocation(productKey: String, deviceKey: String, lat: Double, lng: Double, at: Long = System.currentTimeMillis()) {
        locations += Location(productKey, deviceKey, lat, lng, at)
    }

    @Synchronized
    fun publishUpgrade(productKey: String, planId: Long) {
        plans[planId] = UpgradePlan(planId, productKey)
    }

    @Synchronized
    fun reset() {
        userDomain = null
        token = null
        listOf(devices, cronJobs, autoUpgrade, plans).forEach { it.clear() }
        records.clear()
        locations.clear()
        nextRuleId = 1
    }

    /** The cloud's answer envelope. */
    fun ok(data: Any?): String = JSONObject().put("code", 200).put("msg", "success").put("data", data ?: JSONObject.NULL).toString()

    fun json(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

    fun array(items: List<Any>): JSONArray = JSONArray().apply { items.forEach { put(it) } }
}
