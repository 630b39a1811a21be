package com.talsanix.core.servers

/**
 * Generated equals compares icon by reference, not by byte content.
 */
data class ServerStatus(
    val online: Int,
    val max: Int,
    val version: String,
    val motd: String,
    val latencyMs: Long,
    /** Decoded favicon bytes, when the server provides one. */
    val icon: ByteArray?,
)
