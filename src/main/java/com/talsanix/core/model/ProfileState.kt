/*
 * Serializable list of launch profiles with a schema version, both defaulted when fields are
 * absent.
 */
package com.talsanix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileState(
    val schemaVersion: Int = 1,
    val profiles: List<LaunchProfile> = emptyList(),
)
