/*
 * Serializable list of installed components with a schema version; with no arguments it is empty
 * at version 1.
 */
package com.talsanix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class InstallationState(
    val schemaVersion: Int = 1,
    val components: List<InstalledComponent> = emptyList(),
)
