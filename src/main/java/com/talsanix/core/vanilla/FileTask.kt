package com.talsanix.core.vanilla

import java.nio.file.Path

/**
 * A tiny download task: URL → on-disk Path, with optional SHA-1 verification.
 */
data class FileTask(
    val url: String,
    val target: Path,
    val sha1: String?,
    val size: Long,
    /**
     * Optional URL of a SHA-1 checksum for this file.  May be null.
     */
    val sha1Url: String? = null,
    /**
     * Optional path relative to the seed-root directory.  May be null.
     */
    val seedRelative: String? = null,
)
