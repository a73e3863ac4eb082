// Stand-in for the Quectel IoT SDK: the device service, answering from the stand-in cloud with
// the cloud's JSON envelope through IHttpCallBack; without a login every call fails.
package com.quectel.app.device.deviceservice

import com.quectel.app.device.bean.BatchDeleteCloudTiming
import com.quectel.app.device.bean.CloudTiming
import com.quectel.app.device.bean.CloudTimingList
import com.quectel.app.device.bean.DeviceCodeList
import com.quectel.app.device.bean.TrackBean
import com.quectel.app.device.bean.UpgradePlan
import com.quectel.app.quecnetwork.httpservice.IHttpCallBack
import com.quectel.cloud.QuecCloud
import com.quectel.cloud.QuecCloud.array
import com.quectel.cloud.QuecCloud.json

interface IDevService {
    fun queryUserDeviceList(productKey: String, page: Int, pageSize: Int, callback: IHttpCallBack)
    fun queryProductTSL(productKey: String, callback: IHttpCallBack)
    fun getPropertyDataList(request: DeviceCodeList, callback: IHttpCallBack)
    fun getLocationHistory(request: TrackBean, callback: IHttpCallBack)
    fun getCronJobList(request: CloudTimingList, callback: IHttpCallBack)
    fun addCornJob(job: CloudTiming, callback: IHttpCallBack)
    fun batchDeleteCronJob(request: BatchDeleteCloudTiming, callback: IHttpCallBack)
    fun getUserIsHaveDeviceUpgrade(deviceKey: String, callback: IHttpCallBack)
    fun getUpgradeStatus(productKey: String, deviceKey: String, callback: IHttpCallBack)
    fun setAutoUpgradeSwitch(productKey: String, deviceKey: String, value: String, callback: IHttpCallBack)
    fun getAutoUpgradeSwitch(productKey: String, deviceKey: String, callback: IHttpCallBack)
    fun userConfirmUpgrade(plan: UpgradePlan, callback: IHttpCallBack)
    fun bindDeviceSn(productKey: String, deviceKey: String, sn: String, callback: IHttpCallBack)
    fun unBindDevice(deviceKey: String, productKey: String, callback: IHttpCallBack)
}

class DevService : IDevService {
    private fun answer(callback: IHttpCallBack, call: QuecCloud.() -> Any?) {
        val data = try {
            QuecCloud.session(call)
        } catch (e: QuecCloud.Refused) {
            return callback.onFail(e)
        }
        callback.onSuccess(QuecCloud.ok(data))
    }

    private fun page(items: List<Any>, page: Int, pageSize: Int) = json(
        "list" to array(items.drop((page - 1).coerceAtLeast(0) * pageSize).take(pageSize)),
        "total" to items.size,
    )

    private fun span(start: String, end: String): LongRange =
        (start.toLongOrNull() ?: Long.MIN_VALUE)..(end.toLongOrNull() ?: Long.MAX_VALUE)

    override fun queryUserDeviceList(productKey: String, page: Int, pageSize: Int, callback: IHttpCallBack) =
        answer(callback) {
            page(
                devices.values.filter { productKey.isBlank() || it.productKey == productKey }
                    .map { json("productKey" to it.productKey, "deviceKey" to it.deviceKey, "sn" to it.sn, "bindTime" to it.boundAt) },
                page, pageSize,
            )
        }

    /** The product's model lists each property its devices have reported, with the value's type. */
    override fun queryProductTSL(productKey: String, callback: IHttpCallBack) = answer(callback) {
        val properties = records.filter { it.productKey == productKey }.associateBy { it.code }.values
            .map { json("code" to it.code, "dataType" to if (it.value is Number) "DOUBLE" else it.value.javaClass.simpleName.uppercase()) }
        json("productKey" to productKey, "properties" to array(properties))
    }

    override fun getPropertyDataList(request: DeviceCodeList, callback: IHttpCallBack) = answer(callback) {
        device(request.pk, request.dk)
        val window = span(request.startTimestamp, request.endTimestamp)
        array(
            records.filter {
                it.productKey == request.pk && it.deviceKey == request.dk && it.at in window &&
                    (request.attributeCode.isBlank() || it.code == request.attributeCode)
            }.map { json("code" to it.code, "value" to it.value, "ts" to it.at) },
        )
    }

    override fun getLocationHistory(request: TrackBean, callback: IHttpCallBack) = answer(callback) {
        device(request.pk, request.dk)
        val window = span(request.startTimestamp, request.endTimestamp)
        array(
            locations.filter { it.productKey == request.pk && it.deviceKey == request.dk && it.at in window }
                .map { json("lat" to it.lat, "lng" to it.lng, "ts" to it.at) },
        )
    }

    override fun getCronJobList(request: CloudTimingList, callback: IHttpCallBack) = answer(callback) {
        device(request.productKey, request.deviceKey)
        page(
            cronJobs.values.filter { it.productKey == request.productKey && it.deviceKey == request.deviceKey }
                .map { json("ruleId" to it.ruleId, "type" to it.type, "enabled" to it.enabled, "dayOfWeek" to it.dayOfWeek) },
            request.page, request.pageSize,
        )
    }

    override fun addCornJob(job: CloudTiming, callback: IHttpCallBack) = answer(callback) {
        val saved = saveCronJob(QuecCloud.CronJob(job.ruleId, job.productKey, job.deviceKey, job.type, job.enabled, job.dayOfWeek))
        json("ruleId" to saved.ruleId)
    }

    override fun batchDeleteCronJob(request: BatchDeleteCloudTiming, callback: IHttpCallBack) = answer(callback) {
        json("deleted" to request.ruleIdList.count { cronJobs.remove(it) != null })
    }

    override fun getUserIsHaveDeviceUpgrade(deviceKey: String, callback: IHttpCallBack) = answer(callback) {
        val plan = pendingPlan(deviceByKey(deviceKey).productKey)
        json("hasUpgrade" to (plan != null), "planId" to plan?.planId)
    }

    override fun getUpgradeStatus(productKey: String, deviceKey: String, callback: IHttpCallBack) = answer(callback) {
        device(productKey, deviceKey)
        val plan = plans.values.lastOrNull { it.productKey == productKey }
        val status = if (plan == null) "none" else if (plan.operType == null) "pending" else "confirmed"
        json("status" to status, "planId" to plan?.planId, "operType" to plan?.operType)
    }

    override fun setAutoUpgradeSwitch(productKey: String, deviceKey: String, value: String, callback: IHttpCallBack) =
        answer(callback) {
            device(productKey, deviceKey)
            autoUpgrade[key(productKey, deviceKey)] = value
            json("value" to value)
        }

    override fun getAutoUpgradeSwitch(productKey: String, deviceKey: String, callback: IHttpCallBack) = answer(callback) {
        device(productKey, deviceKey)
        json("value" to (autoUpgrade[key(productKey, deviceKey)] ?: "0"))
    }

    override fun userConfirmUpgrade(plan: UpgradePlan, callback: IHttpCallBack) = answer(callback) {
        device(plan.productKey, plan.deviceKey)
        val known = plans[plan.planId]?.takeIf { it.productKey == plan.productKey }
            ?: throw QuecCloud.Refused("no upgrade plan ${plan.planId} for product ${plan.productKey}")
        known.operType = plan.operType
        json("planId" to known.planId, "operType" to plan.operType)
    }

    override fun bindDeviceSn(productKey: String, deviceKey: String, sn: String, callback: IHttpCallBack) = answer(callback) {
        val device = bind(productKey, deviceKey, sn)
        json("productKey" to device.productKey, "deviceKey" to device.deviceKey)
    }

    override fun unBindDevice(deviceKey: String, productKey: String, callback: IHttpCallBack) = answer(callback) {
        unbind(deviceKey, productKey)
        json("deviceKey" to deviceKey)
    }
}
