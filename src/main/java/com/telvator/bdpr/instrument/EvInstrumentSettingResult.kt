/*
 * Outcome of a setting request; the HTTP status, body and trace id default to null.
 */
package com.telvator.bdpr.instrument

data class EvInstrumentSettingResult(
    val success: Boolean,
    val message: String,
    val httpStatus: Int? = null,
    val responseBody: String? = null,
    val traceId: String? = null,
)
