/*
 * Serializable record of a channel's latest version, its MSI URL with SHA-256, and publish time.
 */
package com.talsanix.core.update

import kotlinx.serialization.Serializable

/**
 * Only releaseNotesUrl has a default (null), so the manifest still decodes when that field is
 * missing.
 */
@Serializable
data class UnsignedLauncherUpdateManifest(
    val schemaVersion: Int,
    val channel: String,
    val latestVersion: String,
    val msiUrl: String,
    val msiSha256: String,
    val publishedAt: String,
    val releaseNotesUrl: String? = null
)
