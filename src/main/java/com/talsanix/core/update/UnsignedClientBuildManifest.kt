/*
 * Describes one client build as a serializable record of versions, runtime bundle, artifacts and
 * publish time.
 */
package com.talsanix.core.update

import kotlinx.serialization.Serializable

/**
 * RuntimeBundle and ComponentArtifact must be serializable too, or the generated serializer fails.
 */
@Serializable
data class UnsignedClientBuildManifest(
    val manifestVersion: Int,
    val buildId: String,
    val minecraftVersion: String,
    val fabricLoaderVersion: String,
    val runtime: RuntimeBundle,
    val artifacts: List<ComponentArtifact>,
    val publishedAt: String,
)
