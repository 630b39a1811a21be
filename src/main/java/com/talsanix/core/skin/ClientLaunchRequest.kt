/*
 * Serializable launch request whose only field, an optional performance preset, defaults to null.
 */
package com.talsanix.core.skin

import kotlinx.serialization.Serializable

@Serializable
data class ClientLaunchRequest(
    val performancePreset: String? = null,
)
