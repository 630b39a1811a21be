/*
 * Checks SkinLibrary, which keeps a library.json index in its folder. add validates a skin and
 * stores it once per content, uses the file name when the given name is blank, and detects the
 * model. rename trims the new name, remove deletes the file, and list drops entries whose file is
 * gone.
 */
package com.talsanix.core.skin

import com.talsanix.core.model.SkinModel
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import org.junit.jupiter.api.io.TempDir

class SkinLibraryTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `skins are added once per content, renamed and removed`() {
        val lib = SkinLibrary(dir.resolve("lib"))
        val alex = lib.add(png(dir, 64, 64, "alex.png", ::slim), " ")
        assertEquals("alex" to SkinModel.ALEX, alex.name to alex.model)
        // The same pixels added under another name return the existing entry with its name
        // unchanged.
        assertEquals(alex, lib.add(png(dir, 64, 64, "copy.png", ::slim), "Other"))
        val steve = lib.add(png(dir, 64, 64), "Steve")
        assertEquals(SkinModel.STEVE, steve.model)
        lib.rename(alex.id, "  Mine ")
        assertEquals(listOf("Mine", "Steve"), lib.list().map { it.name })
        lib.remove(steve.id)
        assertFalse(Files.exists(Path.of(steve.file)))
        assertEquals(listOf(alex.id), lib.list().map { it.id })
        // The file is deleted outside the library, and list no longer shows the entry.
        Files.delete(Path.of(alex.file))
        assertEquals(emptyList(), lib.list())
        // A 32x32 image fails validation and adds nothing to the index.
        assertFailsWith<IllegalArgumentException> { lib.add(png(dir, 32, 32), "x") }
        assertEquals(emptyList(), lib.list())
        // A malformed index fails the change instead of being overwritten as empty.
        Files.writeString(dir.resolve("lib/library.json"), "[{")
        assertFails { lib.rename(alex.id, "x") }
        assertEquals("[{", Files.readString(dir.resolve("lib/library.json")))
    }
}
