/*
 * Immutable snapshot of a Wi-Fi P2P link: link and operation phases, a verification flag,
 * generation and query counters, timestamps, and optional interface and address details.
 */
package com.telvator.bdpr.instrument

/** Wi-Fi P2P 链路状态快照。 */
data class EvInstrumentP2pState(
    val link: Link = Link.UNKNOWN,
    val operation: Operation = Operation.IDLE,
    val verified: Boolean = false,
    val generation: Long = 0L,
    val queryId: Long = 0L,
    val requestedAtMs: Long = 0L,
    val observedAtMs: Long = 0L,
    val interfaceName: String? = null,
    val interfaceUp: Boolean? = null,
    val localAddress: String? = null,
    val groupOwnerAddress: String? = null,
    val deviceAddress: String? = null,
    val detail: String = "尚未查询",
) {
    /**
     * UNKNOWN is the default link value, and only READY can make readyForHttp true.
     */
    enum class Link {
        UNKNOWN,
        DISCONNECTED,
        FORMING,
        READY,
    }

    enum class Operation {
        IDLE,
        CONNECTING,
        DISCONNECTING,
    }

    /** HTTP 通道可用的条件：已校验、链路就绪且没有进行中的操作。 */
    val readyForHttp: Boolean
        get() = verified && link == Link.READY && operation == Operation.IDLE
}
