/*
 * Holds at most one transient audio focus grant, tracked by hasFocus. pauseExternalAudio requests
 * focus and release abandons it, using AudioFocusRequest on API 26 and above and the stream-based
 * calls below that. A second request while focus is held returns true without asking the system
 * again. A release without focus returns false and does nothing.
 */
package com.GardeRa.jinpengcar

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.util.Log

/**
 * 请求临时音频焦点以暂停外部音频，release 时归还焦点。
 */
class P2pAudioFocusController(context: Context) {
  private val audioManager =
    context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private var focusRequest: AudioFocusRequest? = null
  private var hasFocus = false

  /**
   * Focus-change events are ignored, so hasFocus stays true even if the system takes focus away;
   * only release clears it.
   */
  private val focusChangeListener = AudioManager.OnAudioFocusChangeListener { }

  fun pauseExternalAudio(): Boolean {
    if (this.hasFocus) {
      return true
    }
    val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build(),
        )
        .setOnAudioFocusChangeListener(focusChangeListener)
        .build()
      // The built request is kept in focusRequest so release can abandon the same object.
      audioManager.requestAudioFocus(focusRequest!!) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    } else {
      @Suppress("DEPRECATION")
      val result = audioManager.requestAudioFocus(
        focusChangeListener,
        AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
      )
      result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }
    this.hasFocus = granted
    Log.i("P2pAudioFocus", "request granted=$granted")
    return this.hasFocus
  }

  fun release(): Boolean {
    if (!this.hasFocus) {
      return false
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
      focusRequest = null
    } else {
      @Suppress("DEPRECATION")
      audioManager.abandonAudioFocus(focusChangeListener)
    }
    this.hasFocus = false
    Log.i("P2pAudioFocus", "released")
    return true
  }

}
