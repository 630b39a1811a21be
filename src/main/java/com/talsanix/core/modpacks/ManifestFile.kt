package com.talsanix.core.modpacks

import kotlinx.serialization.Serializable

/** One file in a manifest, stored as one or more [ManifestPart] pieces. */
@Serializable
data class ManifestFile(
    val path: String,
    val size: Long,
    val sha256: String,
    val parts: List<ManifestPart>,
)
