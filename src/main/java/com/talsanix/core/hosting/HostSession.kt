/*
 * Serializable record of one world's hosting session, pairing its HostState with an optional
 * server setup and port, both of which default to null.
 */
package com.talsanix.core.hosting

import kotlinx.serialization.Serializable

@Serializable
data class HostSession(
    val id: String,
    val worldName: String,
    val original: String,
    val backupFile: String,
    val fingerprint: String,
    val state: HostState,
    val createdAt: Long,
    val updatedAt: Long,
    val server: ServerSetup? = null,
    val port: Int? = null,
)
