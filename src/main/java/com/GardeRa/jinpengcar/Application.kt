/*
 * Pins display density and font scale for the whole app by routing the base context, configuration
 * changes and every getResources call through DisplayDensityLock, and lazily builds one shared
 * InstrumentP2pBridge.
 */
package com.GardeRa.jinpengcar

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources

class Application : android.app.Application() {
    @Volatile
    private var _instrumentP2pBridge: InstrumentP2pBridge? = null
    val instrumentP2pBridge: InstrumentP2pBridge
        get() = _instrumentP2pBridge ?: synchronized(this) {
            _instrumentP2pBridge ?: InstrumentP2pBridge(applicationContext).also {
                _instrumentP2pBridge = it
            }
        }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(DisplayDensityLock.wrap(base))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(DisplayDensityLock.normalizedConfiguration(newConfig))
        DisplayDensityLock.applyTo(resources)
    }

    override fun getResources(): Resources = super.getResources().also(DisplayDensityLock::applyTo)
}
