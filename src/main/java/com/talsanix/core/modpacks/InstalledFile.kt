/*
 * Serializable record of one installed file's path, byte size and SHA-256 digest.
 */
package com.talsanix.core.modpacks

import kotlinx.serialization.Serializable

@Serializable
data class InstalledFile(
    val path: String,
    val size: Long,
    val sha256: String,
)
