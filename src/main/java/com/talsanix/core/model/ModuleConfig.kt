/*
 * Holds one module's settings: its id, on/off flag and string options.
 */
package com.talsanix.core.model

import kotlinx.serialization.Serializable

/**
 * Options has a default, so decoding accepts input without it.
 */
@Serializable
data class ModuleConfig(
    val moduleId: String,
    val enabled: Boolean,
    val options: Map<String, String> = emptyMap()
)
