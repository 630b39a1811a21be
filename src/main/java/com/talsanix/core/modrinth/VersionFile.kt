package com.talsanix.core.modrinth

/** A downloadable file attached to a version. */
data class VersionFile(
    val url: String,
    val filename: String,
    /** SHA-1 digest, if known. */
    val sha1: String?,
    val size: Long,
    /** Whether this is the version's primary file. */
    val primary: Boolean,
)
