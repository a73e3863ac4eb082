/*
 * Callback with separate success and failure methods, each receiving the full result.
 */
package com.telvator.bdpr.instrument

interface EvInstrumentSettingCallback {
    fun onSuccess(result: EvInstrumentSettingResult)

    fun onFailure(result: EvInstrumentSettingResult)
}
