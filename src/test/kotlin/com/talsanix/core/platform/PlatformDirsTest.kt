/*
 * Checks how PlatformDirs.of turns a host platform, an environment lookup and a home folder into
 * data, cache, game, other-launcher and legacy folders, and how HostPlatform gets its value from
 * OS and architecture strings or from ids. Every case goes through the dirs helper, so only the
 * pairs each test passes count as environment variables. Whole PlatformDirs values are compared in
 * constructor order: data, local, officialMinecraft, otherLaunchersRoot, legacyData, legacyLocal.
 */
package com.talsanix.core.platform

import java.nio.file.Path
import kotlin.test.*

class PlatformDirsTest {
    private val home = Path.of("/home/u")
    // The map's get serves as the environment lookup, so any variable not passed reads as null;
    // home stays fixed at /home/u.
    private fun dirs(p: HostPlatform, vararg env: Pair<String, String>) = PlatformDirs.of(p, mapOf(*env)::get, home)

    @Test
    fun `the detected platform picks its folders`() {
        // On Windows, APPDATA is the roaming root for data, game, other-launcher and legacy data
        // folders, and LOCALAPPDATA is the root for the local and legacy local folders.
        val d = dirs(HostPlatform.detect("Windows 11", "amd64"), "APPDATA" to "/r", "LOCALAPPDATA" to "/l")
        assertEquals(PlatformDirs(Path.of("/r/.fireoutclient"), Path.of("/l/FireoutClient"), Path.of("/r/.minecraft"),
            Path.of("/r"), Path.of("/r/.talsanix"), Path.of("/l/TalsaNix")), d)
    }

    @Test
    fun `detect and fromId name the platform`() {
        assertEquals(HostPlatform.MACOS_ARM64, HostPlatform.detect("Mac OS X", "aarch64"))
        assertEquals(HostPlatform.MACOS_X64, HostPlatform.detect("Darwin", "x86_64"))
        // An unknown OS name falls back to Linux and an unknown architecture to the "unknown" id
        // part.
        assertEquals("linux-unknown", HostPlatform.detect("FreeBSD", "riscv64").id)
        // The id of a Windows platform reads "windows-x64" even when the architecture is ARM64.
        assertEquals("windows-x64", HostPlatform(HostOs.WINDOWS, HostArch.ARM64).id)
        // fromId trims its input and ignores case; 'linux-other' and 'mac-os-arm64' below show
        // that an unknown architecture or a misspelt OS part gives null.
        assertEquals(HostPlatform.MACOS_ARM64, HostPlatform.fromId(" MacOS-ARM64 "))
        assertEquals(HostPlatform.LINUX_X64, HostPlatform.fromId("linux-x64"))
        assertNull(HostPlatform.fromId("linux-other")); assertNull(HostPlatform.fromId("mac-os-arm64"))
    }

    @Test
    fun `each OS and the sandbox root lay out their folders`() {
        val mac = dirs(HostPlatform.MACOS_X64)
        val support = home.resolve("Library/Application Support")
        assertEquals(listOf(support.resolve("FireoutClient"), home.resolve("Library/Caches/FireoutClient"), support.resolve("minecraft"), support),
            listOf(mac.data, mac.local, mac.officialMinecraft, mac.otherLaunchersRoot))
        // macOS has no legacy folders, so both are null.
        assertNull(mac.legacyData ?: mac.legacyLocal)
        // A blank XDG_DATA_HOME is ignored and data falls back to ~/.local/share; a set
        // XDG_CACHE_HOME becomes the root of the local folder.
        val linux = dirs(HostPlatform.LINUX_X64, "XDG_DATA_HOME" to " ", "XDG_CACHE_HOME" to "/c")
        assertEquals(listOf(home.resolve(".local/share/fireoutclient"), Path.of("/c/fireoutclient"), home.resolve(".minecraft")),
            listOf(linux.data, linux.local, linux.officialMinecraft))
        val win = dirs(HostPlatform.WINDOWS_X64)
        // With no APPDATA set, Windows falls back to the public user's Roaming folder.
        assertEquals(Path.of("C:\\Users\\Public\\AppData\\Roaming", ".fireoutclient"), win.data)
        // A sandbox root replaces the platform layout with Roaming and Local subfolders, even on
        // macOS, where it also brings in a legacy data folder.
        val sb = dirs(HostPlatform.MACOS_ARM64, "FIREOUT_SANDBOX_ROOT" to "/sb")
        assertEquals(listOf(Path.of("/sb/Roaming/.fireoutclient"), Path.of("/sb/Local/FireoutClient"), Path.of("/sb/Roaming/.talsanix")),
            listOf(sb.data, sb.local, sb.legacyData))
        // An empty sandbox root counts as unset, so the normal macOS layout comes back.
        assertEquals(mac, dirs(HostPlatform.MACOS_X64, "FIREOUT_SANDBOX_ROOT" to ""))
    }
}
