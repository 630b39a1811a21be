package com.talsanix.core.modpacks

import kotlinx.serialization.Serializable

/**
 * The bundle that actually gets installed: one JSON document naming the pack,
 * its Minecraft and loader versions, and every file it contains.
 */
@Serializable
data class ModpackManifest(
    val format: Int,
    val slug: String,
    val version: String,
    val minecraft: String,
    val loader: String,
    val loaderVersion: String,
    val files: List<ManifestFile>,
)
