/*
 * Decides whether to sample by mapping the current session id's hash into [0, 1) and comparing it
 * with the rate.
 */
package com.aliyun.emas.apm.util

import com.aliyun.emas.apm.ApmContext

/**
 * @description: 采样工具类
 **/

object SampleUtils {

    fun hitSample(rate: Double) : Boolean{
        val apmSession = ApmContext.getApmSession()
        // Masking to 32 unsigned bits and dividing by 2^32 keeps the value below 1; for example,
        // hash -1 gives 1 - 2^-32, so a rate of 1.0 always hits and 0 never does.
        return apmSession.sessionId.hashCode().toLong().and(0xffffffffL)/(0xffffffffL + 1).toDouble() < rate
    }
}
