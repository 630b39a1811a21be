/*
 * Checks DownloadedVersions against a versions folder where only 1.20.1 has both its JSON and its
 * jar.
 */
package com.talsanix.core.launch

import com.talsanix.core.model.Loader.*
import com.talsanix.core.model.VersionChoice
import java.nio.file.Path
import kotlin.io.path.*
import kotlin.test.*
import org.junit.jupiter.api.io.TempDir

class DownloadedVersionsTest {
    @TempDir lateinit var t: Path

    @Test
    fun `each loader is downloaded only with its own version and the base game`() {
        val l = MinecraftLayout(t)
        for (id in listOf("1.20.1", "1.19", "fabric-loader-0.15.0-1.20.1", "fabric-loader-0.15.0-1.19", "1.20.1-forge-47.2.0",
            "neoforge-20.4.80", "1.20.1-OptiFine_HD_U_I6")) l.versionJson(id).createParentDirectories().writeText("{}")
        l.versionJar("1.20.1").writeText("")
        l.versionsDir.resolve("1.18").createDirectories()
        val d = DownloadedVersions(l)
        fun has(mc: String, loader: com.talsanix.core.model.Loader = VANILLA, v: String? = null) = d.isDownloaded(VersionChoice(mc, loader, v))
        // A vanilla version needs both files; a JSON alone or an empty folder isn't enough.
        assertTrue(has("1.20.1")); assertFalse(has("1.19")); assertFalse(has("1.18"))
        // Fabric 1.19 has its loader JSON but fails because its base game lacks a jar.
        assertTrue(has("1.20.1", FABRIC)); assertFalse(has("1.19", FABRIC)); assertFalse(has("1.20", FABRIC))
        // Forge and NeoForge match only with the exact loader version, and Forge with no version
        // fails.
        assertTrue(has("1.20.1", FORGE, "47.2.0")); assertFalse(has("1.20.1", FORGE, "47.1.0")); assertFalse(has("1.20.1", FORGE))
        assertTrue(has("1.20.1", NEOFORGE, "20.4.80")); assertFalse(has("1.20.1", NEOFORGE, "20.4.81"))
        // The OptiFine installer name is matched to the 1.20.1-OptiFine_HD_U_I6 version folder.
        assertTrue(has("1.20.1", OPTIFINE, "OptiFine_1.20.1_HD_U_I6.jar"))
        assertFalse(has("1.20.1", OPTIFINE, "preview_OptiFine_1.20.1_HD_U_I7_pre3.jar"))
        assertFalse(DownloadedVersions(MinecraftLayout(t.resolve("none"))).isDownloaded(VersionChoice("1.20.1")))
    }
}
