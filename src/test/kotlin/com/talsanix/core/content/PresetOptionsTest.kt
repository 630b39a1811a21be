/*
 * Tests PresetOptions.applyIfNeeded on options.txt and the preset marker file in a temporary
 * folder. A preset is written once, and re-applying keeps values the user changed while restoring
 * missing ones. A different preset overwrites the values. A marker without a revision gets its old
 * values updated, and an unknown preset or a missing options file changes nothing.
 */
package com.talsanix.core.content

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.*
import org.junit.jupiter.api.io.TempDir

class PresetOptionsTest {
    @TempDir lateinit var dir: Path
    private val file by lazy { dir.resolve("options.txt") }
    /**
     * Returns whether the preset wrote anything.
     */
    private fun apply(p: String = "balanced") = PresetOptions.applyIfNeeded(dir, p)
    /**
     * Reads the values of the given keys, with null for an absent key.
     */
    private fun opt(vararg k: String) = GameOptions.read(file).let { o -> k.map { o[it] } }

    @Test
    fun `a preset is written once into options txt beside the user's other lines`() {
        file.put("renderDistance:32\nlang:en_us\n")
        assertTrue(apply())
        // renderDistance 32 is replaced by 12 on its own line, and lang stays beside it.
        assertEquals("renderDistance:12\nlang:en_us", file.text().lines().take(2).joinToString("\n"))
        assertEquals(listOf("10", "1", "1.0", "\"true\"", "false", "260", "\"minimized\""), opt("simulationDistance",
            "particles", "entityDistanceScaling", "renderClouds", "enableVsync", "maxFps", "inactivityFpsLimit"))
        // A second apply with nothing missing writes nothing.
        assertFalse(apply())
    }

    @Test
    fun `re-applying keeps a value the user changed, restores a missing one and another preset overwrites`() {
        file.put("lang:en_us\n")
        apply()
        GameOptions.update(file, mapOf("renderDistance" to "20"))
        Files.write(file, Files.readAllLines(file).filterNot { it.startsWith("particles:") })
        assertTrue(apply())
        // The user's 20 is kept, and the deleted particles line comes back as 1.
        assertEquals(listOf("20", "1"), opt("renderDistance", "particles"))
        assertTrue(apply("low_spec"))
        // Switching preset overwrites even values the user changed.
        assertEquals(listOf("8", "2"), opt("renderDistance", "particles"))
    }

    @Test
    fun `a legacy marker without a revision updates its old values and the keys added since`() {
        val rest = "renderDistance:5\nsimulationDistance:10\nparticles:1\nentityDistanceScaling:1.0\nrenderClouds:\"true\"\n"
        file.put(rest + "enableVsync:true\nmaxFps:120\ninactivityFpsLimit:\"afk\"\n")
        // The marker names the preset with no "@" revision.
        dir.resolve(".fireout-preset").put("balanced")
        assertTrue(apply())
        // renderDistance 5 is kept, while vsync, maxFps and inactivityFpsLimit take the preset's
        // values.
        assertEquals(listOf("5", "false", "260", "\"minimized\""), opt("renderDistance", "enableVsync", "maxFps", "inactivityFpsLimit"))
        file.put(rest + "enableVsync:true\nmaxFps:120\n")
        // With revision 2, vsync and maxFps are left as found, and only the missing
        // inactivityFpsLimit is added.
        dir.resolve(".fireout-preset").put("balanced@2")
        assertTrue(apply())
        assertEquals(listOf("true", "120", "\"minimized\""), opt("enableVsync", "maxFps", "inactivityFpsLimit"))
    }

    @Test
    fun `an unknown preset or a missing options file changes nothing`() {
        // No options file means nothing is written.
        assertFalse(apply())
        file.put("lang:en_us\n")
        assertFalse(apply("ultra"))
        assertEquals("lang:en_us\n", file.text())
        // An unknown preset leaves no marker behind.
        assertFalse(Files.exists(dir.resolve(".fireout-preset")))
    }
}
