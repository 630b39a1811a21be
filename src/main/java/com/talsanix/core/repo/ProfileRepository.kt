/*
 * Declares loading and saving of the profile state as a whole.
 */
package com.talsanix.core.repo

import com.talsanix.core.model.ProfileState

interface ProfileRepository {
    fun load(): ProfileState
    fun save(state: ProfileState)
}
