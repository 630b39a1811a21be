/*
 * Serializable record describing one skin in a library, pairing its file reference with a
 * SkinModel and a SHA-256 string.
 */
package com.talsanix.core.skin

import com.talsanix.core.model.SkinModel

import kotlinx.serialization.Serializable

@Serializable
data class LibrarySkin(
    val id: String,
    val name: String,
    val file: String,
    val model: SkinModel,
    val sha256: String,
    val addedAt: Long,
)
