// Stand-in for the Quectel IoT SDK: the request beans of the device service.
package com.quectel.app.device.bean

class DeviceCodeList {
    var pk = ""
    var dk = ""
    var attributeCode = ""
    var startTimestamp = ""
    var endTimestamp = ""
}

class TrackBean {
    var pk = ""
    var dk = ""
    var startTimestamp = ""
    var endTimestamp = ""
}

class CloudTimingList {
    var productKey = ""
    var deviceKey = ""
    var page = 1
    var pageSize = 10
}

class CloudTiming {
    var ruleId = ""
    var productKey = ""
    var deviceKey = ""
    var type = ""
    var enabled = true
    var dayOfWeek = ""
}

class BatchDeleteCloudTiming {
    var ruleIdList: List<String> = emptyList()
}

class UpgradePlan {
    var planId = 0L
    var productKey = ""
    var deviceKey = ""
    var operType = 0
}
