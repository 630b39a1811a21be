/*
 * Serializable record of a named, described preset whose settings are string key-value pairs.
 */
package com.talsanix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PerformancePreset(
    val id: String,
    val name: String,
    val description: String,
    val settings: Map<String, String>,
)
