// Stand-in for the Alicloud APM SDK: a component that start options can enable.
package com.aliyun.emas.apm.crash;

public final class ApmCrashAnalysisComponent {
}
