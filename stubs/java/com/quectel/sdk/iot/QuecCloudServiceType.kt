// Stand-in for the Quectel IoT SDK (not served by any registry here): the cloud regions.
package com.quectel.sdk.iot

enum class QuecCloudServiceType {
    QuecCloudServiceTypeChina,
    QuecCloudServiceTypeEurope,
}
