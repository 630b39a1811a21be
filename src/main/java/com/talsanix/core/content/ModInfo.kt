package com.talsanix.core.content

import java.nio.file.Path

/** Metadata of a mod file in an instance. */
data class ModInfo(
    val file: Path,
    val enabled: Boolean,
    val id: String,
    val name: String,
    val version: String,
    val description: String,
    val authors: List<String>,
    val loader: ModLoader,
    /** Icon entry inside the mod file, or null. */
    val iconEntry: String?,
    val depends: Map<String, String>,
    val sizeBytes: Long,
)
