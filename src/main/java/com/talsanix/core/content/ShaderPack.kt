package com.talsanix.core.content

import java.nio.file.Path

/**
 * A shader pack installed for an instance, with whether it is [active] and
 * its size in bytes.
 */
data class ShaderPack(
    val path: Path,
    val name: String,
    val active: Boolean,
    val sizeBytes: Long
)
