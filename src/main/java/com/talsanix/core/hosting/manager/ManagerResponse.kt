/*
 * Serializable reply with an ok flag; error and status are optional and default to null.
 */
package com.talsanix.core.hosting.manager

import kotlinx.serialization.Serializable

@Serializable
data class ManagerResponse(
    val ok: Boolean,
    val error: String? = null,
    val status: ManagerStatus? = null
)
