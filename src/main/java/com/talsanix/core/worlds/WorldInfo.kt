package com.talsanix.core.worlds

import java.nio.file.Path

/**
 * One row in the worlds manager.
 *
 * `version` and `icon` may be null.
 */
data class WorldInfo(
    val folder: Path,
    val name: String,
    val lastPlayed: Long,
    val gameMode: String,
    val hardcore: Boolean,
    val version: String?,
    val icon: Path?,
    val sizeBytes: Long,
)
