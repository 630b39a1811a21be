/*
 * Checks GameOptions parsing of options.txt and in-place updates, including malformed lines,
 * duplicate keys and a missing file.
 */
package com.talsanix.core.content

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.*
import org.junit.jupiter.api.io.TempDir

class GameOptionsTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `update changes the first line of a key in place and appends new keys`() {
        val file = dir.resolve("options.txt").put("a:1\nno colon\n:x\nk:b:c\na:2\n")
        // Lines without a colon or with an empty key are skipped. The value splits at the first
        // colon, and the later "a:2" wins when reading.
        assertEquals(mapOf("a" to "2", "k" to "b:c"), GameOptions.read(file))
        GameOptions.update(file, mapOf("a" to "9", "n" to "new"))
        // Only the first "a" line is changed, the duplicate is kept, and the new key is appended.
        assertEquals("a:9\nno colon\n:x\nk:b:c\na:2\nn:new\n", file.text())
        assertFalse(GameOptions.update(dir.resolve("none.txt"), mapOf("a" to "1")))
        // A missing file is not created.
        assertFalse(Files.exists(dir.resolve("none.txt")))
    }
}
