package com.talsanix.core.hosting.net

/**
 * A playit.gg tunnel: its id, the address it can be reached at when one is
 * known, and a readable problem description when something's off.
 */
data class PlayitTunnel(
    val id: String,
    /** A host:port address, or null when none is known. */
    val address: String?,
    /** A human-readable reason when the tunnel was created but something's off. */
    val problem: String? = null,
)
