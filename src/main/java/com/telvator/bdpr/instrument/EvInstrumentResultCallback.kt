/*
 * Single-method callback that reports a success flag and a message.
 */
package com.telvator.bdpr.instrument

fun interface EvInstrumentResultCallback {
    fun onResult(success: Boolean, message: String)
}
