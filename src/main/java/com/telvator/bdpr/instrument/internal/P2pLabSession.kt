/*
 * Allows one pending query at a time and tags it with the generation it started in.
 */
package com.telvator.bdpr.instrument.internal

/** 按运行代际跟踪进行中的查询，旧代际的查询令牌不再有效。 */
class P2pLabSession {
    var generation = 0L
        private set
    private var query = 0L
    private var pending: Pair<Long, Long>? = null

    /**
     * Clears any pending query, so tokens from earlier generations fail both finishQuery and
     * isCurrent.
     */
    fun advance(): Long {
        pending = null
        generation += 1
        return generation
    }

    fun beginQuery(): Pair<Long, Long>? {
        // Returns null while a query is pending. A token pairs the generation with a query counter
        // that never resets, for example (2, 5).
        if (pending != null) return null
        query += 1
        pending = generation to query
        return pending
    }

    fun finishQuery(token: Pair<Long, Long>): Boolean {
        if (pending != token || generation != token.first) return false
        pending = null
        return true
    }

    fun isCurrent(token: Pair<Long, Long>): Boolean = pending == token && generation == token.first

    companion object {
        const val QUERY_TIMEOUT_MS = 3_000L

        /**
         * Inclusive window: a request at 1000 observed at 4000 gives a gap of 3000 and passes. An
         * observation at 4001, or one before the request, fails.
         */
        fun isTimely(requestedAtMs: Long, observedAtMs: Long): Boolean =
            (observedAtMs - requestedAtMs) in 0..QUERY_TIMEOUT_MS
    }
}
