/*
 * Holds one device's name, address and status code as an immutable value.
 */
package com.telvator.bdpr.instrument

data class EvInstrumentDevice(
    val name: String,
    val address: String,
    val status: Int
)
