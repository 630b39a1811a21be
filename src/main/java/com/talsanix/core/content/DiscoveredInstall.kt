package com.talsanix.core.content

import com.talsanix.core.model.VersionChoice
import java.nio.file.Path

/** An instance found on the filesystem. */
data class DiscoveredInstall(
    val name: String,
    val source: String,
    val gameDir: Path,
    val version: VersionChoice?,
    val worlds: Int,
    val mods: Int,
)
