/*
 * Serializable record of an account's chosen skin and cape, with optional hashes and paths.
 */
package com.talsanix.core.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input and then take those defaults.
 */
@Serializable
data class ActiveSkinProfile(
    val accountId: String,
    val username: String,
    val mode: SkinMode,
    val model: SkinModel,
    val hash: String? = null,
    val skinPath: String? = null,
    val capeMode: String = "DEFAULT",
    val capeHash: String? = null,
    val capePath: String? = null,
)
