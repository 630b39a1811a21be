/*
 * Tests BackupService with zips stored under a temporary "b" folder. It backs up and restores a
 * world and config files, checks the safety backup a config restore makes, rejects zip entries
 * that escape the target, and checks that history tracks the zips on disk.
 */
package com.talsanix.core.backup

import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.*
import kotlin.test.*
import org.junit.jupiter.api.io.TempDir

class BackupServiceTest {
    @TempDir lateinit var t: Path
    /**
     * Creates parent folders, writes the text and returns the path, so a call can be both a setup
     * step and a value.
     */
    private fun put(p: Path, text: String) = p.also { it.parent.createDirectories(); it.writeText(text) }

    @Test
    fun `a world is backed up and restored`() {
        val world = t.resolve("saves/My World")
        // session.lock is written so the test can show it is left out of the backup.
        put(world.resolve("level.dat"), "L"); put(world.resolve("region/r.mca"), "R"); put(world.resolve("session.lock"), "x")
        val svc = BackupService(t.resolve("b"))
        val e = svc.backupWorld(world, "My World: 2")
        // The label "My World: 2" gives a file name beginning "My_World_2_".
        assertTrue(Path.of(e.file).name.startsWith("My_World_2_"))
        assertEquals(listOf(e), svc.history())
        val back = svc.restoreWorld(e, t.resolve("saves"))
        // An existing "My World" is not overwritten. The restore lands in "My World (2)".
        assertEquals(t.resolve("saves/My World (2)"), back)
        assertEquals("R", back.resolve("region/r.mca").readText()); assertFalse(back.resolve("session.lock").exists())
    }

    @Test
    fun `config restore keeps a safety backup, refuses escaping entries, and history follows the zips`() {
        val s = put(t.resolve("cfg/settings.json"), "old")
        val svc = BackupService(t.resolve("b"))
        // A listed file that does not exist does not stop the backup.
        val e = svc.backupConfig(listOf(s, t.resolve("cfg/missing.json")))
        s.writeText("new")
        // restoreConfig returns a backup of the current state, taken before it overwrites.
        val safety = svc.restoreConfig(e, s.parent, listOf(s))
        assertEquals("old", s.readText())
        svc.restoreConfig(safety, s.parent, listOf(s))
        assertEquals("new", s.readText())
        val evil = t.resolve("evil.zip")
        ZipOutputStream(evil.outputStream()).use { it.putNextEntry(ZipEntry("../x.json")); it.write(1) }
        // The "../x.json" entry is refused with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { svc.restoreConfig(e.copy(file = evil.toString()), s.parent, listOf(s)) }
        assertFalse(t.resolve("x.json").exists())
        Files.delete(Path.of(safety.file))
        // An entry whose zip was deleted outside the service disappears from history.
        assertFalse(svc.history().any { it.id == safety.id })
        svc.delete(e.id)
        // delete removes the zip itself, and history counts only the entries still on disk.
        assertFalse(Path.of(e.file).exists()); assertEquals(2, svc.history().size)
    }
}
