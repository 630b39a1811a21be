/*
 * Checks SettingsService and LauncherSettings.validate. get falls back to the defaults when the
 * repository holds nothing, save validates before it writes, and get also validates whatever the
 * repository returns. The second test sets each bounded field to an edge value that must pass,
 * then moves each rule one step outside its range.
 */
package com.talsanix.core.service

import com.talsanix.core.model.LauncherSettings
import com.talsanix.core.repo.SettingsRepository
import java.nio.file.Path
import java.util.UUID
import kotlin.test.*

class SettingsServiceTest {
    private val home = Path.of("data").toAbsolutePath()
    private val d = LauncherSettings.default(home.toString())

    @Test
    fun `settings are read with defaults, saved and checked on both ways`() {
        // Holds null until the first save, so load returns the defaults it is given.
        val repo = object : SettingsRepository {
            var s: LauncherSettings? = null
            override fun load(defaults: LauncherSettings) = s ?: defaults
            override fun save(settings: LauncherSettings) { s = settings }
        }
        val svc = SettingsService(repo, d)
        assertEquals(home.resolve("FireoutClient").resolve("downloads").toString(), svc.get().downloadsDir)
        svc.save(d.copy(maxConcurrentDownloads = 8, updateChannel = "beta"))
        assertEquals(8, svc.get().maxConcurrentDownloads)
        // light is not an accepted theme. The refused save leaves the stored beta settings in
        // place.
        assertFailsWith<IllegalArgumentException> { svc.save(d.copy(theme = "light")) }
        assertEquals("beta", repo.s?.updateChannel)
        // Writing straight into the repository bypasses save, so this value is caught only by the
        // check in get.
        repo.s = d.copy(readTimeoutMs = 999)
        assertFailsWith<IllegalArgumentException> { svc.get() }
    }

    @Test
    fun `each rule refuses just past its bound`() {
        // Edge values that must still pass: 1 concurrent download, a 120000 ms connect timeout, a
        // 300000 ms read timeout, 90 days of logs and a UUID as the default profile id.
        d.copy(defaultProfileId = UUID.randomUUID().toString(), maxConcurrentDownloads = 1, connectTimeoutMs = 120_000,
            readTimeoutMs = 300_000, logRetentionDays = 90, performancePreset = "high_quality").validate()
        listOf(
            d.copy(schemaVersion = 0), d.copy(defaultProfileId = "x"), d.copy(downloadsDir = "rel"),
            d.copy(maxConcurrentDownloads = 0), d.copy(maxConcurrentDownloads = 9), d.copy(connectTimeoutMs = 999),
            d.copy(connectTimeoutMs = 120_001), d.copy(readTimeoutMs = 300_001), d.copy(logRetentionDays = 0),
            d.copy(logRetentionDays = 91), d.copy(theme = "x"), d.copy(updateChannel = "nightly"),
            d.copy(performancePreset = "ultra"),
        ).forEach { assertFailsWith<IllegalArgumentException>(it.toString()) { it.validate() } }
    }
}
