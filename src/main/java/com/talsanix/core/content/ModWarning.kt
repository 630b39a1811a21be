package com.talsanix.core.content

import java.nio.file.Path

/**
 * A warning about a mod file.
 */
data class ModWarning(
    /** The mod the warning is about. */
    val modFile: Path,
    /** The warning text. */
    val text: String,
)
