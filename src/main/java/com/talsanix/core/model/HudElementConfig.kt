/*
 * Serializable HUD element position, on/off toggle and scale, with a check on the scale range.
 */
package com.talsanix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class HudElementConfig(
    val elementId: String,
    val enabled: Boolean,
    val x: Int,
    val y: Int,
    val scale: Double = 1.0,
) {
    fun validate() {
        // Both bounds are inclusive: 0.5 and 2.0 pass, while 2.01 throws IllegalArgumentException.
        require(scale in 0.5..2.0) { "HUD element scale must be between 0.5 and 2.0" }
    }
}
