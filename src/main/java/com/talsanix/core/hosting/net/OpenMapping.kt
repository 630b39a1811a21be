package com.talsanix.core.hosting.net

/**
 * A router mapping the hosting layer opened and owns the lifecycle of.
 *
 * [renew] keeps it alive before [leaseSeconds] run out. [close] removes it again.
 */
class OpenMapping(
    val method: String,
    val port: Int,
    val externalIp: String?,
    val leaseSeconds: Int,
    private val renewAction: () -> Unit,
    private val closeAction: () -> Unit,
) {
    /**
     * Unlike close, exceptions from the renew action reach the caller.
     */
    fun renew() = renewAction()

    /** Best-effort close; returns failure if closing throws. */
    fun close(): Result<Unit> = runCatching { closeAction() }
}
