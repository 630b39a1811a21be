/*
 * Serializable record of an installed modpack: its slug, version, manifest SHA-256, Minecraft and
 * loader versions, and InstalledFile entries.
 */
package com.talsanix.core.modpacks

import kotlinx.serialization.Serializable

@Serializable
data class InstalledModpack(
    val slug: String,
    val version: String,
    val manifestSha256: String,
    val minecraft: String,
    val loaderVersion: String,
    val files: List<InstalledFile>,
)
