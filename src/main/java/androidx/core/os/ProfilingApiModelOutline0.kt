/*
 * Casts untyped references to two platform callback interfaces, passing null through and throwing
 * ClassCastException for other types.
 */
package androidx.core.os

import android.graphics.ImageDecoder
import android.os.OutcomeReceiver

object `Profiling$$ExternalSyntheticApiModelOutline0` {
  @JvmStatic
  fun asOnHeaderDecodedListener(o: Any?): ImageDecoder.OnHeaderDecodedListener? {
    return o as ImageDecoder.OnHeaderDecodedListener?
  }

  @JvmStatic
  fun asOutcomeReceiver(o: Any?): OutcomeReceiver<*, *>? {
    // Star projections mean the receiver's result and error types are not checked.
    return o as OutcomeReceiver<*, *>?
  }
}
