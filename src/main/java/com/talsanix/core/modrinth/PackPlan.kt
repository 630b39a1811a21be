package com.talsanix.core.modrinth

import com.talsanix.core.model.VersionChoice
import com.talsanix.core.vanilla.FileTask

/** A plan produced by [MrpackInstaller]'s read-only pass over a `.mrpack` index. */
data class PackPlan(
    val name: String,
    val version: VersionChoice,
    val files: List<FileTask>,
    val totalBytes: Long
)
