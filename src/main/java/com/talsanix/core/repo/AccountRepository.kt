/*
 * Declares loading and saving of the account state as a whole.
 */
package com.talsanix.core.repo

import com.talsanix.core.model.AccountState

interface AccountRepository {
    fun load(): AccountState
    fun save(state: AccountState)
}
