/*
 * Describes one release as a serializable record holding its version, channel, notes, update type
 * and the package to install, plus an optional setup file.
 */
package com.talsanix.core.update

import kotlinx.serialization.Serializable

/**
 * Fields without defaults, such as version, updateType and package, must appear in the input; the
 * others take their defaults when missing.
 */
@Serializable
data class ReleaseManifest(
    val schemaVersion: Int,
    val channel: String,
    val version: String,
    val minimumSupportedVersion: String = "0.0.0",
    val releaseDate: String,
    val releaseNotes: List<String> = emptyList(),
    val updateType: String,
    val mandatory: Boolean = false,
    val platform: String = "windows-x64",
    val setup: ReleaseFile? = null,
    val `package`: ReleasePackage,
    val authenticodePublisher: String? = null
)
