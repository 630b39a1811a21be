package com.talsanix.core.content

import java.nio.file.Path

/**
 * Resource pack nalezený v herní složce.
 */
data class ResourcePack(
    val path: Path,                // složka nebo .zip
    val name: String,
    val description: String,
    val packFormat: Int?,          // null, pokud formát není znám
    val enabled: Boolean,
    val hasIcon: Boolean,
    val sizeBytes: Long,
)
