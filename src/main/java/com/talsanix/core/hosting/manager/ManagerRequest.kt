/*
 * Serializable request carrying a token and an action; text defaults to null and since to 0.
 */
package com.talsanix.core.hosting.manager

import kotlinx.serialization.Serializable

@Serializable
data class ManagerRequest(
    val token: String,
    val action: ManagerAction,
    val text: String? = null,
    val since: Int = 0
)
