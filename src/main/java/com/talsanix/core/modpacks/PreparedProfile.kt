package com.talsanix.core.modpacks

import java.nio.file.Path

/**
 * What the launcher needs to start Minecraft from a prepared profile folder.
 */
data class PreparedProfile(
    val profile: OptimisationProfile,
    val dir: Path,
    val version: String,
    val minecraft: String,
    val loaderVersion: String,
    val changed: Boolean,
    val offline: Boolean,
)
