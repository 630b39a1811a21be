/*
 * Tests four helpers on a temporary game folder. OptionsMemory brings back keys dropped from
 * options.txt. FrameCaps rewrites frame-limit configs once, and FpsCounter hides an FPS display
 * once. SettingsImport copies settings files that are missing from other folders. Each test calls
 * its helper twice, and the second call always reports nothing done.
 */
package com.talsanix.core.content

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import kotlin.test.*
import org.junit.jupiter.api.io.TempDir

/** J11: remembered options, frame caps, the FPS counter and settings import. */
class OptionsMemoryTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `options lost from options txt come back from memory without changing present ones`() {
        val file = dir.resolve("options.txt").put("a:1\nb:2\n")
        // The first call sees both keys and restores none. Only afterwards can b be brought back.
        assertEquals(0, OptionsMemory.restore(dir))
        file.put("a:5")
        assertEquals(1, OptionsMemory.restore(dir))
        // The lost b:2 is appended, and the present a:5 is kept.
        assertEquals("a:5\nb:2\n", file.text())
    }

    @Test
    fun `each frame cap change is applied once`() {
        // With no config present, two changes are reported and dynamic_fps.json is written.
        assertEquals(listOf("dynamic-fps", "dynamic-fps-off"), FrameCaps.removeOnce(dir))
        val fps = dir.resolve("config/dynamic_fps.json").flat()
        // The written file sets a target of -1, disables the mod's limiting and uncaps the menu
        // frame rate.
        assertEquals(listOf(true, true, true), listOf("\"frame_rate_target\":-1", "\"enabled\":false",
            "\"uncap_menu_frame_rate\":true").map { it in fps })
        val gnetum = dir.resolve("config/gnetum.json").put("{\"maxFps\":60,\"x\":1}")
        assertEquals(listOf("gnetum"), FrameCaps.removeOnce(dir))
        // maxFps 60 becomes 125, and the other keys stay.
        assertEquals("{\"maxFps\":125,\"x\":1}", gnetum.flat())
        assertEquals(emptyList(), FrameCaps.removeOnce(dir))
    }

    @Test
    fun `the sodium extra fps display is hidden once`() {
        assertEquals(false, FpsCounter.hideOnce(dir))
        val cfg = dir.resolve("config/sodium-extra-options.json").put("{\"extra_settings\":{\"show_fps\":true,\"y\":2}}")
        // true means the file was changed.
        assertEquals(true, FpsCounter.hideOnce(dir))
        // Only show_fps flips. The sibling key y is kept.
        assertEquals("{\"extra_settings\":{\"show_fps\":false,\"y\":2}}", cfg.flat())
        assertEquals(false, FpsCounter.hideOnce(dir))
    }

    @Test
    fun `settings import copies the newest non-empty file and never overwrites`() {
        val old = dir.resolve("a/options.txt").put("old")
        // a's options.txt is made older than b's.
        Files.setLastModifiedTime(old, FileTime.fromMillis(1000))
        dir.resolve("a/servers.dat").put("srv")
        dir.resolve("b/options.txt").put("new")
        // b's empty servers.dat is ignored, so a's copy is used.
        dir.resolve("b/servers.dat").put("")
        val game = dir.resolve("game")
        // The game folder itself is among the sources.
        val sources = listOf(dir.resolve("a"), dir.resolve("b"), game)
        assertEquals(listOf("options.txt b", "servers.dat a"),
            SettingsImport.importMissing(game, sources).map { "${it.name} ${it.from.parent.fileName}" })
        assertEquals("new" to "srv", game.resolve("options.txt").text() to game.resolve("servers.dat").text())
        // Files already present are never overwritten, so nothing more is copied.
        assertEquals(emptyList(), SettingsImport.importMissing(game, sources))
    }
}
