/*
 * Declares loading and saving of the installation state as a whole.
 */
package com.talsanix.core.repo

import com.talsanix.core.model.InstallationState

interface InstallationRepository {
    fun load(): InstallationState
    fun save(state: InstallationState)
}
