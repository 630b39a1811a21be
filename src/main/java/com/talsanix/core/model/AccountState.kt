/*
 * Serializable holder of local accounts, the active account id and a schema version.
 */
package com.talsanix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AccountState(
    val schemaVersion: Int = 4,
    val activeAccountId: String? = null,
    val accounts: List<LocalAccount> = emptyList(),
)
