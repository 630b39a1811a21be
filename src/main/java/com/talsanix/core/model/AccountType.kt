/*
 * Serializable enum naming the two kinds of account: offline or Microsoft.
 */
package com.talsanix.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class AccountType {
    OFFLINE,
    MICROSOFT,
}
