/*
 * Holds separate host and port pairs for connecting and for the handshake.
 */
package com.talsanix.core.servers

data class ServerEndpoint(
    val connectHost: String,
    val connectPort: Int,
    val handshakeHost: String,
    val handshakePort: Int,
)
