package com.talsanix.core.model

import java.nio.file.Path
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * User-configurable launcher settings.
 */
@Serializable
data class LauncherSettings(
    val schemaVersion: Int = 1,
    /** GUID of the default profile, or null if none configured yet. */
    val defaultProfileId: String? = null,
    /** Absolute path of the downloads directory. */
    val downloadsDir: String,
    val maxConcurrentDownloads: Int = 4,
    val connectTimeoutMs: Int = 10000,
    val readTimeoutMs: Int = 30000,
    val theme: String = "ad-dark-purple",
    val logRetentionDays: Int = 14,
    val updateChannel: String = "stable",
    val allowSingleInstance: Boolean = true,
    /** Pinned public key for manifest signature verification. */
    val manifestPublicKeyBase64: String = "",
    val firstRunComplete: Boolean = false,
    /** What to do with the launcher window when the game starts. */
    val onGameStart: OnGameStart = OnGameStart.MINIMIZE,
    /** Whether to check for launcher updates. */
    val checkForLauncherUpdates: Boolean = true,
    /** Optional manifest URL override (blank = use the default URL). */
    val manifestUrlOverride: String = "",
    /** Active performance preset ID. */
    val performancePreset: String = "low_spec",
    /** Show experimental "latest" snapshot tiles on the Games screen. */
    val showSnapshots: Boolean = false,
    /** Optimisation profile id, or null if none is chosen. */
    val optimisationProfile: String? = null,
    /** Set true once the first-launch intro has been completed (or skipped). */
    val optimisationIntroDone: Boolean = false,
    val appearance: AppearanceSettings = AppearanceSettings(),
    /**
     * Whether to share the deployed skin/cape with other players.
     * Defaulted so older settings files without the key still load.
     */
    val shareSkin: Boolean = true,
) {
    /**
     * Throws IllegalArgumentException at the first rule that fails. All ranges are inclusive, so
     * 1000 ms and 8 downloads pass.
     */
    fun validate() {
        require(schemaVersion >= 1)
        // A null id is skipped. A malformed id makes UUID.fromString throw
        // IllegalArgumentException.
        defaultProfileId?.let { UUID.fromString(it) } // throws if malformed
        require(isAbsolutePath(downloadsDir)) { "downloadsDir must be an absolute path." }
        require(maxConcurrentDownloads in 1..8)
        require(connectTimeoutMs in 1000..120_000)
        require(readTimeoutMs in 1000..300_000)
        require(logRetentionDays in 1..90)
        // Only the default theme value passes.
        require(theme == "ad-dark-purple") { "Only ad-dark-purple theme is supported in v1." }
        require(updateChannel in setOf("stable", "beta"))
        require(performancePreset in PERFORMANCE_PRESETS) {
            "Unknown performance preset: $performancePreset"
        }
    }

    companion object {
        /**
         * validate accepts only these ids, so the default "low_spec" must stay in this list.
         */
        val PERFORMANCE_PRESETS = listOf("low_spec", "balanced", "low_latency", "high_quality")

        /**
         * For example, "C:\Data" gives "C:\Data\FireoutClient\downloads".
         */
        fun default(localAppDataPath: String): LauncherSettings =
            default(Path.of(localAppDataPath, "FireoutClient", "downloads"))

        /** Convenience: build defaults for the given downloads directory. */
        fun default(downloadsDir: Path): LauncherSettings =
            LauncherSettings(downloadsDir = downloadsDir.toString())

        /**
         * Path.of throws on strings that aren't valid paths. Catching that returns false instead,
         * so validate reports it through require. What counts as absolute depends on the host file
         * system.
         */
        fun isAbsolutePath(path: String): Boolean =
            try { Path.of(path).isAbsolute } catch (_: Throwable) { false }
    }
}
