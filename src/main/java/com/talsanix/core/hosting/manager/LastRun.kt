/*
 * Serializable summary of an ended run: nullable exit code, clean flag, end time, culprits,
 * port-in-use flag and tail lines.
 */
package com.talsanix.core.hosting.manager

import kotlinx.serialization.Serializable

@Serializable
data class LastRun(
    val exitCode: Int?,
    val clean: Boolean,
    val endedAt: Long,
    val culprits: List<String>,
    val portInUse: Boolean,
    val tail: List<String>,
)
