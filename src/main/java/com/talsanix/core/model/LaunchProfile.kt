/*
 * Holds one serializable launch profile with defaults for id, memory, resolution, creation time
 * and version, plus a validate method that rejects malformed profiles by throwing.
 */
package com.talsanix.core.model

import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable

/**
 * The id and createdAt defaults are computed anew for each instance, so decoded data that lacks
 * them gets a fresh UUID and the current time.
 */
@Serializable
data class LaunchProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val accountId: String,
    val gameDir: String,
    val javaPath: String? = null,
    val minMemoryMb: Int = LauncherConstants.MinimumRamMb,
    val maxMemoryMb: Int = LauncherConstants.RecommendedRamMb,
    val jvmArgs: List<String> = emptyList(),
    val resolution: Resolution = Resolution(1280, 720),
    val clientBuildId: String,
    val createdAt: String = Clock.System.now().toString(),
    val version: VersionChoice = VersionChoice.AD_CLIENT,
) {
    /**
     * Checks run in order and the first failure throws IllegalArgumentException.
     */
    fun validate() {
        // Throws if either id is not a parseable UUID.
        UUID.fromString(id)
        UUID.fromString(accountId)
        require(name.isNotBlank()) { "Profile name cannot be blank." }
        // The accepted range is MinimumRamMb up to 32768 MB, both ends inclusive.
        require(minMemoryMb in LauncherConstants.MinimumRamMb..32768) { "Minimum memory must be >= 3072 MB." }
        // Equal values pass, for example 4096 and 4096.
        require(maxMemoryMb >= minMemoryMb) { "Maximum memory must be >= minimum memory." }
        require(LauncherSettings.isAbsolutePath(gameDir)) { "gameDir must be an absolute path." }
    }
}
