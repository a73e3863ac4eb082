/*
 * Exposes setting requests for logo, background image and audio uploads and for ambient light.
 * Each request goes to the P2P client's executeSetting with a short tag, the caller's callback and
 * a lambda that calls the matching method on the supplied api. Uploads also pass the stored
 * context along with the Uri. Every request has an overload taking the simpler result callback,
 * which detailed() adapts. The integer ambient light overloads build an EvAmbientLightConfig and
 * reuse the config path.
 */
package com.telvator.bdpr.instrument

import android.content.Context
import android.net.Uri

/** 本地设置业务 API：通过 P2P 客户端执行各项设置请求。 */
class EvInstrumentSettingsClient internal constructor(
    private val context: Context,
    private val client: EvInstrumentP2pClient,
) {
    /**
     * The tag and callback go to executeSetting; the lambda receives the api and result objects
     * from it and hands result on to uploadLogo.
     */
    fun uploadLogo(uri: Uri, callback: EvInstrumentSettingCallback) {
        client.executeSetting("logo", callback) { api, result ->
            api.uploadLogo(context, uri, result)
        }
    }

    fun uploadLogo(uri: Uri, callback: EvInstrumentResultCallback) =
        uploadLogo(uri, detailed(callback))

    fun uploadBackgroundImage(uri: Uri, callback: EvInstrumentSettingCallback) {
        client.executeSetting("background", callback) { api, result ->
            api.uploadBackgroundImage(context, uri, result)
        }
    }

    fun uploadBackgroundImage(uri: Uri, callback: EvInstrumentResultCallback) =
        uploadBackgroundImage(uri, detailed(callback))

    fun uploadAudioFile(uri: Uri, audioId: String, callback: EvInstrumentSettingCallback) {
        client.executeSetting("audio", callback) { api, result ->
            api.uploadAudioFile(context, uri, audioId, result)
        }
    }

    fun uploadAudioFile(uri: Uri, audioId: String, callback: EvInstrumentResultCallback) =
        uploadAudioFile(uri, audioId, detailed(callback))

    fun setAmbientLight(
        config: EvAmbientLightConfig,
        callback: EvInstrumentSettingCallback,
    ) {
        client.executeSetting("ambient_light", callback) { api, result ->
            api.setAmbientLight(config, result)
        }
    }

    fun setAmbientLight(
        config: EvAmbientLightConfig,
        callback: EvInstrumentResultCallback,
    ) = setAmbientLight(config, detailed(callback))

    /**
     * The four integers are wrapped into a config unchanged, with no range check here.
     */
    fun setAmbientLight(
        red: Int,
        green: Int,
        blue: Int,
        brightness: Int,
        callback: EvInstrumentSettingCallback,
    ) = setAmbientLight(EvAmbientLightConfig(red, green, blue, brightness), callback)

    fun setAmbientLight(
        red: Int,
        green: Int,
        blue: Int,
        brightness: Int,
        callback: EvInstrumentResultCallback,
    ) = setAmbientLight(EvAmbientLightConfig(red, green, blue, brightness), detailed(callback))

    /**
     * Keeps only the message and drops httpStatus, responseBody and traceId. onSuccess maps to
     * true and onFailure maps to false.
     */
    private fun detailed(callback: EvInstrumentResultCallback): EvInstrumentSettingCallback =
        object : EvInstrumentSettingCallback {
            override fun onSuccess(result: EvInstrumentSettingResult) {
                callback.onResult(true, result.message)
            }

            override fun onFailure(result: EvInstrumentSettingResult) {
                callback.onResult(false, result.message)
            }
        }
}
