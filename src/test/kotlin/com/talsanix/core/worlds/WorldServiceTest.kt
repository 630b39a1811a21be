/*
 * Checks WorldService over a temporary saves folder. list reads each world's level.dat and rename
 * rewrites it. duplicate and import copy worlds into a free folder name, and zip packs one world.
 * levelDat builds a minimal gzipped level.dat by hand, so the tests control every tag.
 */
package com.talsanix.core.worlds

import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class WorldServiceTest {
    @TempDir
    lateinit var saves: Path

    /** A gzipped level.dat: root { Data { LevelName, LastPlayed, GameType, hardcore, Version { Name } } }. */
    private fun levelDat(name: String, played: Long = 1_700_000_000_000): ByteArray {
        val bytes = java.io.ByteArrayOutputStream()
        // Each tag is a type byte, a writeUTF name, then its payload. The three zeros at the end
        // close Version, Data and the unnamed root, in that order.
        DataOutputStream(GZIPOutputStream(bytes)).use { out ->
            out.writeByte(10); out.writeUTF("")
            out.writeByte(10); out.writeUTF("Data")
            out.writeByte(8); out.writeUTF("LevelName"); out.writeUTF(name)
            out.writeByte(4); out.writeUTF("LastPlayed"); out.writeLong(played)
            // A GameType of 1 is what list reports as Creative.
            out.writeByte(3); out.writeUTF("GameType"); out.writeInt(1)
            out.writeByte(1); out.writeUTF("hardcore"); out.writeByte(0)
            out.writeByte(10); out.writeUTF("Version")
            out.writeByte(8); out.writeUTF("Name"); out.writeUTF("1.21.4")
            out.writeByte(0)
            out.writeByte(0)
            out.writeByte(0)
        }
        return bytes.toByteArray()
    }

    /**
     * Comparing decompressed bytes keeps the check on the tag content rather than on the gzip
     * stream.
     */
    private fun gunzip(file: Path) = GZIPInputStream(Files.newInputStream(file)).use { it.readBytes() }

    @Test
    fun `a world is listed, read and renamed with every other tag unchanged`() {
        val folder = Files.createDirectories(saves.resolve("world"))
        Files.write(folder.resolve("level.dat"), levelDat("Old name"))
        val service = WorldService(saves)

        val world = service.list().single()
        assertEquals("Old name", world.name)
        assertEquals(1_700_000_000_000, world.lastPlayed)
        assertEquals("Creative", world.gameMode)
        assertEquals("1.21.4", world.version)

        service.rename(world.folder, "New name")

        assertEquals("New name", service.read(folder).name)
        val expected = Files.createTempFile(saves, "expected", ".dat").also { Files.write(it, levelDat("New name")) }
        // The renamed file must equal one built fresh with the new name, so every other tag and
        // its order survive the rename.
        assertContentEquals(gunzip(expected), gunzip(folder.resolve("level.dat")))
    }

    /**
     * Creates the folder with a level.dat holding name and played, and returns the folder.
     */
    private fun world(dir: Path, name: String, played: Long = 1L) = Files.createDirectories(dir)
        .also { Files.write(it.resolve("level.dat"), levelDat(name, played)) }

    /**
     * Writes one entry per name. Entries ending in level.dat get a level named Zipped, and all
     * others get a single byte.
     */
    private fun zipOf(file: Path, vararg entries: String) = file.also {
        ZipOutputStream(Files.newOutputStream(it)).use { z ->
            for (e in entries) { z.putNextEntry(ZipEntry(e)); z.write(if (e.endsWith("level.dat")) levelDat("Zipped") else byteArrayOf(1)) }
        }
    }

    @Test
    fun `list sorts by last played and skips unreadable worlds, duplicate gets its own name and no lock`() {
        world(saves.resolve("a"), "A", 5)
        val b = world(saves.resolve("b"), "B", 9)
        // bad has an unreadable level.dat and empty has none, so list skips both.
        Files.write(Files.createDirectories(saves.resolve("bad")).resolve("level.dat"), byteArrayOf(1, 2, 3))
        Files.createDirectories(saves.resolve("empty"))
        Files.write(b.resolve("session.lock"), byteArrayOf(0))
        val service = WorldService(saves)
        // Most recently played comes first: B at 9, then A at 5.
        assertEquals(listOf("B", "A"), service.list().map { it.name })

        // The copy gets a free folder name, its level name gains (copy), and it holds neither
        // session.lock nor level.dat_ad_rename.
        val copy = service.duplicate(b)
        assertEquals(saves.resolve("b (copy)"), copy)
        assertEquals("B (copy)", service.read(copy).name)
        assertEquals("B", service.read(b).name)
        for (f in listOf("session.lock", "level.dat_ad_rename")) assertFalse(Files.exists(copy.resolve(f)))
        // b (copy) is now taken, so the next duplicate gets (2).
        assertEquals(saves.resolve("b (copy) (2)"), service.duplicate(b))
    }

    @Test
    fun `zip and import from a folder, a zip with a root folder or a bare root, and refuse an escaping entry`(@TempDir out: Path) {
        val w = world(saves.resolve("w"), "W")
        Files.write(w.resolve("session.lock"), byteArrayOf(0))
        Files.write(Files.createDirectories(w.resolve("region")).resolve("r.mca"), byteArrayOf(7))
        val service = WorldService(saves)
        val zip = out.resolve("z/w.zip")
        service.zip(w, zip)
        // Entries sit under the world folder's name, and session.lock is left out.
        assertEquals(setOf("w/level.dat", "w/region/r.mca"), ZipFile(zip.toFile()).use { z -> z.entries().asSequence().map { it.name }.toSet() })
        // No .part file is left beside the finished zip.
        assertFalse(Files.exists(out.resolve("z/w.zip.part")))

        val fromZip = service.import(zip)
        // The zip's root folder w is already taken, so the import lands in w (2).
        assertEquals(saves.resolve("w (2)"), fromZip)
        assertContentEquals(byteArrayOf(7), Files.readAllBytes(fromZip.resolve("region/r.mca")))
        assertEquals("W", service.read(fromZip).name)

        // A world folder outside saves is copied in under its own name.
        val folder = service.import(world(out.resolve("Far"), "F"))
        assertEquals(saves.resolve("Far"), folder)
        assertEquals("F", service.read(folder).name)

        // level.dat sits at the zip's root, so the folder is named after the zip file.
        val bare = service.import(zipOf(out.resolve("Bare.zip"), "level.dat", "data/x"))
        assertEquals(saves.resolve("Bare"), bare)
        assertTrue(Files.exists(bare.resolve("data/x")))

        // ../evil would escape the target folder, so the import is refused and nothing is written
        // outside it.
        assertFailsWith<IllegalArgumentException> { service.import(zipOf(out.resolve("Evil.zip"), "level.dat", "../evil")) }
        assertFalse(Files.exists(saves.resolve("evil")))
        // A zip with no level.dat anywhere is refused.
        assertFailsWith<IllegalStateException> { service.import(zipOf(out.resolve("None.zip"), "x")) }
    }
}
