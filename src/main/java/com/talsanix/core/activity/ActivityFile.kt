/*
 * Holds the saved activity log: the recorded game runs and the version strings marked as
 * favorites.
 */
package com.talsanix.core.activity

import kotlinx.serialization.Serializable

/**
 * Both lists default to empty, so JSON that lacks either key still decodes.
 */
@Serializable
data class ActivityFile(
    val sessions: List<Session> = emptyList(),
    val favoriteVersions: List<String> = emptyList(),
)
