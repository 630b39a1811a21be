package com.talsanix.core.content

import java.nio.file.Path

/**
 * A resource pack found in the game folder.
 */
data class ResourcePack(
    val path: Path,                // folder or .zip
    val name: String,
    val description: String,
    val packFormat: Int?,          // null if the format is unknown
    val enabled: Boolean,
    val hasIcon: Boolean,
    val sizeBytes: Long,
)
