/*
 * Reads and writes launcher settings through the repository and validates on both paths; reads
 * fall back to the supplied defaults and are checked after loading.
 */
package com.talsanix.core.service

import com.talsanix.core.model.LauncherSettings
import com.talsanix.core.repo.SettingsRepository

/** Launcher-wide settings over persisted state. */
class SettingsService(
    private val repository: SettingsRepository,
    private val defaults: LauncherSettings,
) {
    fun get(): LauncherSettings = repository.load(defaults).also { it.validate() }

    fun save(settings: LauncherSettings) {
        settings.validate()
        repository.save(settings)
    }
}
