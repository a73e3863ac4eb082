/*
 * Carries the debug log upload options, with a default for every field, and offers a builder that
 * sets them one at a time.
 */
package com.telvator.bdpr.instrument

data class EvInstrumentConfig(
    val enableDebugLogUpload: Boolean = false,
    val debugLogEndpoint: String = "",
    val debugLogAppKey: String = "YOUR_APP_KEY",
    val debugLogAppName: String = "仪表 SDK",
    val debugLogBusiness: String = "电动车仪表",
    val debugLogEnvironment: String = "PROD"
) {
    class Builder {
        /**
         * Starts from the all-default config, and each setter swaps in a copy with one field
         * changed, so earlier settings carry over.
         */
        private var config = EvInstrumentConfig()

        fun setEnableDebugLogUpload(value: Boolean): Builder = apply { config = config.copy(enableDebugLogUpload = value) }
        fun setDebugLogEndpoint(value: String): Builder = apply { config = config.copy(debugLogEndpoint = value) }
        fun setDebugLogAppKey(value: String): Builder = apply { config = config.copy(debugLogAppKey = value) }
        fun setDebugLogAppName(value: String): Builder = apply { config = config.copy(debugLogAppName = value) }
        fun setDebugLogBusiness(value: String): Builder = apply { config = config.copy(debugLogBusiness = value) }
        fun setDebugLogEnvironment(value: String): Builder = apply { config = config.copy(debugLogEnvironment = value) }

        /**
         * Returns the current immutable snapshot, and later setter calls only replace the
         * builder's reference, so configs already built stay unchanged.
         */
        fun build(): EvInstrumentConfig = config
    }
}
