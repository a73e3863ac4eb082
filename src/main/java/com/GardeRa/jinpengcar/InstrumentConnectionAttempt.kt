/*
 * Tracks how long the current connecting attempt, identified by its generation, has lasted and
 * decides when a retry is allowed. observe must see each state so the start time resets whenever a
 * new generation begins.
 */
package com.GardeRa.jinpengcar

import com.telvator.bdpr.instrument.EvInstrumentP2pState

class InstrumentConnectionAttempt {
    private var generation: Long? = null
    private var startedAtMs = 0L

    fun observe(state: EvInstrumentP2pState, nowMs: Long) {
        if (state.operation != EvInstrumentP2pState.Operation.CONNECTING) {
            generation = null
            return
        }
        // A repeated state with the same generation keeps the original start time, so the timeout
        // counts from its first sighting.
        if (generation != state.generation) {
            generation = state.generation
            startedAtMs = nowMs
        }
    }

    // Retry only when the state snapshot is fresh (at most 5 s old) and the attempt has timed out.
    fun canRetry(
        state: EvInstrumentP2pState,
        nowMs: Long,
        uploading: Boolean,
    ): Boolean = generation != null && generation == state.generation &&
            state.operation == EvInstrumentP2pState.Operation.CONNECTING &&
            state.link == EvInstrumentP2pState.Link.DISCONNECTED &&
            state.verified &&
            (nowMs - state.observedAtMs) in 0..5_000L &&
            nowMs - startedAtMs >= OBSERVE_TIMEOUT_MS && !uploading

    companion object {
        const val OBSERVE_TIMEOUT_MS = 70_000L
    }
}
