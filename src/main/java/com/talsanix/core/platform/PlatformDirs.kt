package com.talsanix.core.platform

import java.nio.file.Path

/**
 * Our own on-disk roots for one platform.
 *
 * Windows → `%APPDATA%\.fireoutclient` (data) and
 * `%LOCALAPPDATA%\FireoutClient` (cache). macOS → Application Support /
 * Caches. Linux → XDG.
 *
 * [of] takes the platform as a parameter, so any OS layout can be built on any host.
 */
data class PlatformDirs(
    val data: Path,
    val local: Path,
    /** The official Minecraft data root (`.minecraft`). */
    val officialMinecraft: Path,
    /** The shared native-launcher root (`%AppData%\Roaming` / `~/Library/Application Support`). */
    val otherLaunchersRoot: Path,
    /** Legacy `.talsanix` data root (null off-Windows). */
    val legacyData: Path?,
    /** Legacy `AppData\Local\ADLauncher` root (null off-Windows). */
    val legacyLocal: Path?,
) {
    companion object {
        /**
         * @param env seam for environment lookups.
         * @param userHome `user.home` equivalent (macOS/Linux fallbacks).
         */
        fun of(
            platform: HostPlatform = HostPlatform.current,
            env: (String) -> String? = System::getenv,
            userHome: Path = Path.of(System.getProperty("user.home")),
        ): PlatformDirs {
            // Sandbox override: a Windows-shaped root that
            // activates the Windows layout on any host OS.
            env("FIREOUT_SANDBOX_ROOT")?.takeIf { it.isNotBlank() }?.let { root ->
                val roaming = Path.of(root, "Roaming")
                // A blank FIREOUT_SANDBOX_ROOT is ignored. With root `/tmp/sb`, data becomes
                // `/tmp/sb/Roaming/.fireoutclient` whatever the platform argument says, because
                // this returns before the OS switch.
                val local = Path.of(root, "Local")
                return PlatformDirs(
                    data = roaming.resolve(".fireoutclient"),
                    local = local.resolve("FireoutClient"),
                    officialMinecraft = roaming.resolve(".minecraft"),
                    otherLaunchersRoot = roaming,
                    legacyData = roaming.resolve(".talsanix"),
                    legacyLocal = local.resolve("TalsaNix"),
                )
            }
            // This `when` is the return value and has no else branch, so every HostOs case must be
            // listed here.
            return when (platform.os) {
                HostOs.WINDOWS -> {
                    // The fallbacks apply only when the variable is unset, not when it is blank.
                    val roaming = Path.of(
                        env("APPDATA") ?: "C:\\Users\\Public\\AppData\\Roaming",
                    )
                    val local = Path.of(
                        env("LOCALAPPDATA") ?: "C:\\Users\\Public\\AppData\\Local",
                    )
                    PlatformDirs(
                        data = roaming.resolve(".fireoutclient"),
                        local = local.resolve("FireoutClient"),
                        officialMinecraft = roaming.resolve(".minecraft"),
                        otherLaunchersRoot = roaming,
                        legacyData = roaming.resolve(".talsanix"),
                        legacyLocal = local.resolve("TalsaNix"),
                    )
                }
                // macOS has no legacy roots, and the official Minecraft folder here is `minecraft`
                // without a leading dot.
                HostOs.MACOS -> {
                    val support = userHome.resolve("Library").resolve("Application Support")
                    PlatformDirs(
                        data = support.resolve("FireoutClient"),
                        local = userHome.resolve("Library").resolve("Caches")
                            .resolve("FireoutClient"),
                        officialMinecraft = support.resolve("minecraft"),
                        otherLaunchersRoot = support,
                        legacyData = null,
                        legacyLocal = null,
                    )
                }
                HostOs.LINUX -> {
                    // Blank XDG values count as unset, per the XDG rule, and fall back to the
                    // home-relative defaults.
                    val data = env("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }
                        ?.let(Path::of)
                        ?: userHome.resolve(".local/share")
                    val cache = env("XDG_CACHE_HOME")?.takeIf { it.isNotBlank() }
                        ?.let(Path::of)
                        ?: userHome.resolve(".cache")
                    // otherLaunchersRoot is the XDG data root itself, not our subfolder. The
                    // official `.minecraft` stays directly under home, not under XDG.
                    PlatformDirs(
                        data = data.resolve("fireoutclient"),
                        local = cache.resolve("fireoutclient"),
                        officialMinecraft = userHome.resolve(".minecraft"),
                        otherLaunchersRoot = data,
                        legacyData = null,
                        legacyLocal = null,
                    )
                }
            }
        }
    }
}
