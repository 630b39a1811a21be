/*
 * Holds appearance preferences as one immutable value whose every field has a default, so a bare
 * constructor call yields a complete settings object.
 */
package com.talsanix.core.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; the default then fills them in.
 */
@Serializable
data class AppearanceSettings(
    val theme: String = "overworld",
    val scene: String = "sakura-lagoon",
    val customBackgroundPath: String? = null,
    val backgroundBrightness: Float = 0.55f,
    val animatedBackground: Boolean = true,
    val reduceMotion: Boolean = false,
    val sidebarCollapsed: Boolean = false,
    val systemNotifications: Boolean = true,
    val photoScenesApplied: Boolean = false,
    val boostCollapsed: Boolean = false,
)
