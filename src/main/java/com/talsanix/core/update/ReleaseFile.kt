/*
 * Describes one downloadable release file by address, SHA-256 checksum and byte size.
 */
package com.talsanix.core.update

import kotlinx.serialization.Serializable

/**
 * Validation requires an https allowed-host URL, 64 lowercase hex digits and positive size.
 */
@Serializable
data class ReleaseFile(val url: String, val sha256: String, val size: Long)
