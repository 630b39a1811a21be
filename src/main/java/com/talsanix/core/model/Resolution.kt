package com.talsanix.core.model

import kotlinx.serialization.Serializable

/**
 * Immutable display resolution (width × height).
 */
@Serializable
data class Resolution(
    val width: Int,
    val height: Int,
)
