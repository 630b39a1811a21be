/*
 * Serializable record of one update check; schemaVersion and channel have defaults, the other
 * three fields must be supplied.
 */
package com.talsanix.core.update

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMetadata(
    val schemaVersion: Int = 1,
    val channel: String = "stable",
    val latestBuildId: String,
    val manifestUrl: String,
    val fetchedAt: String,
)
