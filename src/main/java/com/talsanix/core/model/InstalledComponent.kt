/*
 * Records one installed component's id, version, path and SHA-256 hash; installedAt defaults to
 * the current instant as an ISO-8601 string.
 */
package com.talsanix.core.model

import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable

@Serializable
data class InstalledComponent(
    val componentId: String,
    val version: String,
    val path: String,
    val sha256: String,
    val installedAt: String = Clock.System.now().toString(),
)
