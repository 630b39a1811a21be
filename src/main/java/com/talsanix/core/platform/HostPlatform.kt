package com.talsanix.core.platform

import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

/**
 * The machine Fireout is running on: OS + CPU architecture.
 *
 * This class centralizes "what is the host" and the small amount of knowledge that varies per OS
 * (java path layout, classpath separator, the platform names used in Mojang metadata).
 */
data class HostPlatform(val os: HostOs, val arch: HostArch) {
    /** Human-readable platform identity ("windows-x64", "macos-arm64"). Windows is always x64. */
    val id: String get() = when (os) {
        // The Windows id ignores arch, so WINDOWS with ARM64 still reports "windows-x64".
        HostOs.WINDOWS -> WINDOWS_X64_ID
        HostOs.MACOS -> "macos-${archId()}"
        HostOs.LINUX -> "linux-${archId()}"
    }

    /** The OS name as Mojang version JSONs write it in `rules` (`"name": "windows"` / `"osx"` / `"linux"`). */
    val mojangOsName: String get() = when (os) {
        HostOs.WINDOWS -> "windows"
        HostOs.MACOS -> "osx"
        HostOs.LINUX -> "linux"
    }

    fun isWindows(): Boolean = os == HostOs.WINDOWS
    fun isMac(): Boolean = os == HostOs.MACOS

    /**
     * Does a Mojang `rules` os-arch value match this host? A missing value always matches; Windows
     * hosts accept only the x86_64-tagged values, whatever their actual arch.
     */
    fun mojangArchMatches(ruleArch: String?): Boolean {
        if (ruleArch == null) return true
        val r = ruleArch.lowercase()
        // On Windows the host arch is ignored, so an ARM64 Windows host still accepts x86_64/amd64
        // rules and rejects arm64 ones.
        return if (isWindows()) r == "x86_64" || r == "amd64"
        else when (arch) {
            HostArch.ARM64 -> r == "arm64" || r == "aarch64"
            HostArch.X64 -> r == "x86_64" || r == "amd64" || r == "x64"
            // An unrecognised arch matches only rules with no arch value, because a null value was
            // already accepted above.
            HostArch.OTHER -> false
        }
    }

    /** The platform name used by Mojang's Java runtime metadata. */
    val mojangJavaPlatform: String get() = when (os) {
        HostOs.WINDOWS -> "windows-x64"
        HostOs.MACOS -> if (arch == HostArch.ARM64) "mac-os-arm64" else "mac-os"
        HostOs.LINUX -> if (arch == HostArch.ARM64) "linux-arm64" else "linux"
    }

    /** `:` on POSIX, `;` on Windows. */
    val classpathSeparator: String get() = if (isWindows()) ";" else ":"

    /**
     * Where the game's `java` executable sits inside a runtime's home directory. Windows ships
     * both `java.exe` (console) and `javaw.exe` (GUI); we launch the windowless one. macOS
     * runtimes may keep the binary inside a bundle (`Contents/Home/bin`).
     */
    fun gameJavaIn(home: Path): Path = when {
        isWindows() -> home.resolve("bin").resolve("javaw.exe")
        // The bundle layout is used only when Contents/Home exists as a directory; otherwise the
        // flat bin layout is assumed.
        isMac() && Files.isDirectory(home.resolve("Contents").resolve("Home")) ->
            home.resolve("Contents").resolve("Home").resolve("bin").resolve("java")
        else -> home.resolve("bin").resolve("java")
    }

    /** The console `java` sibling of [gameJava] (for commands whose output we want to read). */
    fun consoleJavaFor(gameJava: Path): Path {
        if (!isWindows()) return gameJava
        // Same bin directory as gameJava. If java.exe is absent, the windowless binary is returned
        // unchanged.
        val console = gameJava.resolveSibling("java.exe")
        return if (Files.isRegularFile(console)) console else gameJava
    }

    /** Executable names to look for when locating an existing java home. */
    val javaExecutableNames: Set<String> get() =
        if (isWindows()) setOf("javaw.exe", "java.exe") else setOf("java")

    /** OS name appearing in `natives-<osName>` library classifiers. */
    val nativesKey: String get() = mojangOsName

    private fun archId(): String = when (arch) {
        HostArch.X64 -> "x64"
        HostArch.ARM64 -> "arm64"
        HostArch.OTHER -> "unknown"
    }

    /**
     * String interpolation of a platform yields its id, e.g. "macos-arm64".
     */
    override fun toString(): String = id

    companion object {
        val WINDOWS_X64: HostPlatform = HostPlatform(HostOs.WINDOWS, HostArch.X64)
        val MACOS_ARM64: HostPlatform = HostPlatform(HostOs.MACOS, HostArch.ARM64)
        val MACOS_X64: HostPlatform = HostPlatform(HostOs.MACOS, HostArch.X64)
        val LINUX_X64: HostPlatform = HostPlatform(HostOs.LINUX, HostArch.X64)

        /** Released target platforms. */
        val RELEASED: List<HostPlatform> = listOf(
            WINDOWS_X64,
            MACOS_ARM64,
            MACOS_X64,
        )

        const val WINDOWS_X64_ID = "windows-x64"

        /**
         * Detected host, lazily. Honors the `fireout.platform` system property (e.g. "windows-x64")
         * when it names a known platform; otherwise detects from `os.name` and `os.arch`.
         */
        val current: HostPlatform by lazy {
            // A blank property, or one fromId can't parse (e.g. "linux-other"), falls through to
            // os.name/os.arch detection.
            System.getProperty("fireout.platform")?.trim()?.takeIf { it.isNotEmpty() }?.let { fromId(it) }
                ?: detect(System.getProperty("os.name").orEmpty(), System.getProperty("os.arch").orEmpty())
        }

        fun detect(osName: String, osArch: String): HostPlatform {
            // Matching is case-insensitive: "Mac OS X" becomes "mac os x" and matches the "mac"
            // prefix.
            val name = osName.lowercase()
            val os = when {
                // Windows is tested first; any name not matched here or on the next line becomes
                // LINUX.
                name.startsWith("windows") -> HostOs.WINDOWS
                name.startsWith("mac") || name.contains("darwin") -> HostOs.MACOS
                else -> HostOs.LINUX
            }
            val arch = when (osArch.lowercase()) {
                "amd64", "x86_64", "x64" -> HostArch.X64
                "aarch64", "arm64" -> HostArch.ARM64
                else -> HostArch.OTHER
            }
            return HostPlatform(os, arch)
        }

        fun fromId(id: String): HostPlatform? {
            val wanted = id.trim().lowercase()
            // Only X64 and ARM64 are tried, so ids naming OTHER return null. Ids use lowercased
            // enum names: "macos-arm64" matches, "mac-os-arm64" does not.
            return HostOs.entries.flatMap { os ->
                listOf(HostArch.X64, HostArch.ARM64).map { HostPlatform(os, it) }
            }.firstOrNull { "${it.os.name.lowercase()}-${it.arch.name.lowercase()}" == wanted }
        }
    }
}
