/*
 * Holds a launcher update manifest that kotlinx.serialization can read and write, checks its
 * fields with validate, and builds a copy without the signature fields.
 */
package com.talsanix.core.update

import kotlinx.serialization.Serializable

@Serializable
data class LauncherUpdateManifest(
    val schemaVersion: Int = 1,
    val channel: String,
    val latestVersion: String,
    val msiUrl: String,
    val msiSha256: String,
    val publishedAt: String,
    val signatureAlgorithm: String = "Ed25519",
    val signature: String,
    val releaseNotesUrl: String? = null,
) {
    fun validate() {
        require(schemaVersion >= 1)
        require(channel.isNotBlank())
        require(latestVersion.isNotBlank())
        require(msiUrl.startsWith("https://"))
        require(msiSha256.length >= 32)
        require(signatureAlgorithm == "Ed25519")
        require(signature.isNotBlank())
        releaseNotesUrl?.let {
            require(it.startsWith("https://"))
        }
    }

    /**
     * Copies every field except signatureAlgorithm and signature.
     */
    fun unsigned(): UnsignedLauncherUpdateManifest =
        UnsignedLauncherUpdateManifest(
            schemaVersion = schemaVersion,
            channel = channel,
            latestVersion = latestVersion,
            msiUrl = msiUrl,
            msiSha256 = msiSha256,
            publishedAt = publishedAt,
            releaseNotesUrl = releaseNotesUrl,
        )
}
