/*
 * Holds an ambient light colour and brightness, made through a fluent builder whose unset fields
 * keep fixed defaults.
 */
package com.telvator.bdpr.instrument

data class EvAmbientLightConfig(
    val red: Int,
    val green: Int,
    val blue: Int,
    val brightness: Int
) {
    /**
     * Each setter stores its value without range checks and returns the same builder, and each
     * build() makes a new config from the current values.
     */
    class Builder {
        private var red = 255
        private var green = 128
        private var blue = 64
        private var brightness = 80

        fun setRed(value: Int): Builder = apply { red = value }
        fun setGreen(value: Int): Builder = apply { green = value }
        fun setBlue(value: Int): Builder = apply { blue = value }
        fun setBrightness(value: Int): Builder = apply { brightness = value }

        fun build(): EvAmbientLightConfig = EvAmbientLightConfig(red, green, blue, brightness)
    }
}
