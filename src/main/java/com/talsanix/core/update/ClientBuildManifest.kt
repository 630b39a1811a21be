/*
 * Describes one client build as serializable data; validate() rejects bad fields and checks each
 * artifact, and unsigned() copies all fields except signatureAlgorithm and signature.
 */
package com.talsanix.core.update

import kotlinx.serialization.Serializable

@Serializable
data class ClientBuildManifest(
    val manifestVersion: Int,
    val buildId: String,
    val minecraftVersion: String,
    val fabricLoaderVersion: String,
    val runtime: RuntimeBundle,
    val artifacts: List<ComponentArtifact>,
    val publishedAt: String,
    val signatureAlgorithm: String = "Ed25519",
    val signature: String,
) {
    fun unsigned(): UnsignedClientBuildManifest = UnsignedClientBuildManifest(
        manifestVersion,
        buildId,
        minecraftVersion,
        fabricLoaderVersion,
        runtime,
        artifacts,
        publishedAt,
    )

    fun validate() {
        require(manifestVersion >= 1)
        require(buildId.isNotBlank())
        require(minecraftVersion.isNotBlank())
        require(fabricLoaderVersion.isNotBlank())
        require(artifacts.isNotEmpty())
        // Duplicate componentIds shrink the distinct count, so three artifacts with two ids give 2
        // versus 3 and fail.
        require(artifacts.distinctBy { it.componentId }.size == artifacts.size)
        require(signatureAlgorithm == "Ed25519") { "Only Ed25519 is supported in v1." }
        require(signature.isNotBlank())
        // Reached only after every manifest-level check passes; any failed require throws
        // IllegalArgumentException.
        artifacts.forEach { it.validate() }
    }
}
