/*
 * Drives the QuecIotBridge method channel through an AppHost, as Dart would, and checks the
 * replies against the QuecCloud state behind them. JUnit builds a new test instance, and so a new
 * AppHost, for each test. Building the AppHost resets QuecCloud and clears the bridge singleton,
 * so no test sees another's devices, jobs or token. Most calls go through data, which fails on any
 * error and unwraps the cloud's code-200 envelope. Calls whose error is the point go through call.
 * Device reports and upgrade plans are pushed straight into QuecCloud and then read back over the
 * channel.
 */
package com.GardeRa.jinpengcar

import com.GardeRa.jinpengcar.host.AppHost
import com.GardeRa.jinpengcar.host.DartSide
import com.quectel.cloud.QuecCloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuecIotBridgeTest {
    private val host = AppHost()

    /**
     * AppHost idles the main looper until the reply arrives, so the Reply returned here is already
     * complete; if no answer comes within 30 s of app time, the wait throws instead.
     */
    private fun call(method: String, args: Map<String, Any?>? = null): DartSide.Reply =
        host.call(QuecIotBridge.METHOD_CHANNEL, method, args)

    /** Calls a device method that must succeed and returns the `data` of the cloud's envelope. */
    private fun data(method: String, args: Map<String, Any?>): Any? {
        val reply = call(method, args)
        // errorCode is checked before map is read, so a failing call reports the bridge's message
        // rather than a cast error.
        assertNull("$method failed: ${reply.errorMessage}", reply.errorCode)
        assertEquals(200, reply.map["code"])
        return reply.map["data"]
    }

    @Suppress("UNCHECKED_CAST")
    private fun Any?.asMap() = this as Map<String, Any?>

    @Suppress("UNCHECKED_CAST")
    private fun Any?.asList() = this as List<Map<String, Any?>>

    /**
     * Runs init before loginByAuthCode, the order the first test shows device calls need.
     */
    private fun loggedIn() {
        assertEquals(true, call("init", mapOf("userDomain" to "C.DM.1", "userDomainSecret" to "s3cret")).value)
        assertEquals(true, call("loginByAuthCode", mapOf("authCode" to "qr-123")).value)
    }

    private fun bind(productKey: String, deviceKey: String, sn: String) =
        data("bindDevice", mapOf("productKey" to productKey, "deviceKey" to deviceKey, "sn" to sn))

    @Test
    fun initLoginAndLogoutGuardDeviceCalls() {
        // listDevices accepts an empty productKey and, with nothing bound, answers with total 0.
        val list = mapOf("productKey" to "")
        assertEquals(true, call("isAvailable").value)
        // isAvailable answers true even before init, while device calls are refused with
        // NOT_INITIALIZED.
        assertEquals("NOT_INITIALIZED", call("listDevices", list).errorCode)

        // A blank userDomain is rejected with INVALID_ARG and leaves QuecCloud.userDomain null, so
        // a bad init stores nothing.
        val noDomain = call("init", mapOf("userDomain" to "", "userDomainSecret" to "s3cret"))
        assertEquals("INVALID_ARG", noDomain.errorCode)
        assertNull(QuecCloud.userDomain)
        assertEquals(true, call("init", mapOf("userDomain" to "C.DM.1", "userDomainSecret" to "s3cret")).value)
        assertEquals("C.DM.1", QuecCloud.userDomain)

        // Started but not logged in: the cloud refuses, and its reason reaches Dart.
        val refused = call("listDevices", list)
        // Refusals from the cloud arrive under the generic UNKNOWN code.
        assertEquals("UNKNOWN", refused.errorCode)
        assertEquals("not logged in: user session missing or expired", refused.errorMessage)

        assertEquals("INVALID_ARG", call("loginByAuthCode", mapOf("authCode" to "")).errorCode)
        assertNull(QuecCloud.token)
        assertEquals(true, call("loginByAuthCode", mapOf("authCode" to "qr-123")).value)
        assertEquals(0, data("listDevices", list).asMap()["total"])

        // A method the bridge doesn't know goes through error with UNSUPPORTED and names the
        // method, instead of answering notImplemented.
        val unknown = call("rebootDevice", list)
        assertEquals("UNSUPPORTED", unknown.errorCode)
        assertTrue(unknown.errorMessage!!.contains("rebootDevice"))

        // logout clears the token and also drops the bridge back to uninitialized, as the
        // NOT_INITIALIZED that follows shows.
        assertEquals(true, call("logout").value)
        assertNull(QuecCloud.token)
        assertEquals("NOT_INITIALIZED", call("listDevices", list).errorCode)
    }

    @Test
    fun boundDevicesAreListedUntilUnbound() {
        loggedIn()
        // bindDevice echoes the bound device, so its deviceKey can be read back from the data.
        assertEquals("dk-1", bind("pk-car", "dk-1", "SN-1").asMap()["deviceKey"])
        bind("pk-car", "dk-2", "SN-2")

        val all = data("listDevices", mapOf("productKey" to "pk-car")).asMap()
        assertEquals(2, all["total"])
        // The list keeps binding order, dk-1 before dk-2, and carries each device's sn.
        assertEquals(
            listOf("dk-1" to "SN-1", "dk-2" to "SN-2"),
            all["list"].asList().map { it["deviceKey"] to it["sn"] },
        )

        data("unbindDevice", mapOf("productKey" to "pk-car", "deviceKey" to "dk-1"))
        val left = data("listDevices", mapOf("productKey" to "pk-car")).asMap()
        assertEquals(listOf("dk-2"), left["list"].asList().map { it["deviceKey"] })
        // QuecCloud keys devices as productKey/deviceKey, so after unbinding dk-1 only pk-car/dk-2
        // is left.
        assertEquals(setOf("pk-car/dk-2"), QuecCloud.devices.keys)
    }

    @Test
    fun cronJobIsSavedListedAndDeleted() {
        loggedIn()
        bind("pk-car", "dk-1", "SN-1")
        val device = mapOf("productKey" to "pk-car", "deviceKey" to "dk-1")

        // The cloud assigns the ruleId. The false enabled flag and the comma-separated dayOfWeek
        // must come back unchanged.
        val saved = data(
            "saveCronJob",
            device + mapOf("type" to "weekly", "enabled" to false, "dayOfWeek" to "1,3,5"),
        ).asMap()
        val ruleId = saved["ruleId"] as String

        val jobs = data("listCronJobs", device + mapOf("page" to 1, "pageSize" to 10)).asMap()
        assertEquals(1, jobs["total"])
        // Map equality means the listed job holds exactly these four keys, and any extra field
        // would fail the test.
        assertEquals(
            mapOf("ruleId" to ruleId, "type" to "weekly", "enabled" to false, "dayOfWeek" to "1,3,5"),
            jobs["list"].asList().single(),
        )

        // deleteCronJobs takes bare ids with no device keys and reports how many jobs it removed.
        assertEquals(1, data("deleteCronJobs", mapOf("jobIds" to listOf(ruleId))).asMap()["deleted"])
        // listCronJobs also succeeds with no page or pageSize given.
        assertEquals(0, data("listCronJobs", device).asMap()["total"])
        assertTrue(QuecCloud.cronJobs.isEmpty())
    }

    @Test
    fun autoUpgradeSwitchAndUpgradePlanConfirmation() {
        loggedIn()
        bind("pk-car", "dk-1", "SN-1")
        val device = mapOf("productKey" to "pk-car", "deviceKey" to "dk-1")

        // The switch value is the string "1" and comes back as that same string.
        data("setAutoUpgrade", device + mapOf("value" to "1"))
        assertEquals("1", data("getAutoUpgrade", device).asMap()["value"])

        // With no plan published, status is none, and the planId and operType keys are present
        // with null values.
        assertEquals(
            mapOf("status" to "none", "planId" to null, "operType" to null),
            data("upgradeStatus", device),
        )
        // A plan id beyond the int range travels as a long and must reach the bean as one.
        val planId = 5_000_000_123L
        // Publishing a plan for the product makes checkUpgrade report it for dk-1 and moves
        // upgradeStatus to pending.
        QuecCloud.publishUpgrade("pk-car", planId)
        assertEquals(
            mapOf("hasUpgrade" to true, "planId" to planId),
            data("checkUpgrade", mapOf("deviceKey" to "dk-1")),
        )
        assertEquals("pending", data("upgradeStatus", device).asMap()["status"])

        // Confirming with operType 2 sets status to confirmed and stores both values; after that,
        // checkUpgrade reports no upgrade.
        val confirmed = data("confirmUpgrade", device + mapOf("planId" to planId, "operType" to 2)).asMap()
        assertEquals(planId, confirmed["planId"])
        assertEquals(
            mapOf("status" to "confirmed", "planId" to planId, "operType" to 2),
            data("upgradeStatus", device),
        )
        assertEquals(false, data("checkUpgrade", mapOf("deviceKey" to "dk-1")).asMap()["hasUpgrade"])
    }

    @Test
    fun modelPropertiesAndTrackComeFromDeviceReports() {
        loggedIn()
        bind("pk-car", "dk-1", "SN-1")
        // Reports land at t0, t0+1 s, t0+2 s and t0+9 s, so the t0+500 to t0+5000 ms window below
        // holds only some of them.
        val t0 = 1_700_000_000_000L
        QuecCloud.reportProperty("pk-car", "dk-1", "speed", 42.5, t0)
        QuecCloud.reportProperty("pk-car", "dk-1", "gear", "D", t0 + 1_000)
        QuecCloud.reportProperty("pk-car", "dk-1", "speed", 61.5, t0 + 2_000)
        QuecCloud.reportProperty("pk-car", "dk-1", "speed", 70.5, t0 + 9_000)
        QuecCloud.reportLocation("pk-car", "dk-1", 31.25, 121.5, t0)
        QuecCloud.reportLocation("pk-car", "dk-1", 31.75, 121.25, t0 + 2_000)
        QuecCloud.reportLocation("pk-car", "dk-1", 32.5, 120.75, t0 + 9_000)

        // The model lists speed, which was reported as doubles, as DOUBLE and gear as STRING, in
        // the order each code was first reported.
        val tsl = data("queryProductTSL", mapOf("productKey" to "pk-car")).asMap()
        assertEquals("pk-car", tsl["productKey"])
        assertEquals(
            listOf(mapOf("code" to "speed", "dataType" to "DOUBLE"), mapOf("code" to "gear", "dataType" to "STRING")),
            tsl["properties"],
        )

        // Window bounds travel as decimal strings. Speed 42.5 at t0 falls before t0+500 and 70.5
        // at t0+9000 falls after t0+5000, so only 61.5 at t0+2000 is returned. Likewise only the
        // location at t0+2000 lies inside.
        val window = mapOf(
            "productKey" to "pk-car", "deviceKey" to "dk-1",
            "startMs" to "${t0 + 500}", "endMs" to "${t0 + 5_000}",
        )
        // The code filter keeps out the gear report at t0+1000, although it lies inside the
        // window.
        assertEquals(
            listOf(mapOf("code" to "speed", "value" to 61.5, "ts" to t0 + 2_000)),
            data("readProperties", window + mapOf("code" to "speed")),
        )
        assertEquals(
            listOf(mapOf("lat" to 31.75, "lng" to 121.25, "ts" to t0 + 2_000)),
            data("locationHistory", window),
        )
    }
}
