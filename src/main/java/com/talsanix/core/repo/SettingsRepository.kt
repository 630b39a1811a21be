/*
 * Loads launcher settings starting from supplied defaults, and saves settings back.
 */
package com.talsanix.core.repo

import com.talsanix.core.model.LauncherSettings

interface SettingsRepository {
    fun load(defaults: LauncherSettings): LauncherSettings
    fun save(settings: LauncherSettings)
}
