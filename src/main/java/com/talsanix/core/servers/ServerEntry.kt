/*
 * Holds one server list entry, with optional raw icon bytes.
 */
package com.talsanix.core.servers

data class ServerEntry(
    val name: String,
    val address: String,
    val icon: ByteArray?,
)
