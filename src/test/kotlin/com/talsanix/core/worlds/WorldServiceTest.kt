package com.talsanix.core.worlds

import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class WorldServiceTest {
    @TempDir
    lateinit var saves: Path

    /** A gzipped level.dat: root { Data { LevelName, LastPlayed, GameType, hardcore, Version { Name } } }. */
    private fun levelDat(name: String): ByteArray {
        val bytes = java.io.ByteArrayOutputStream()
        DataOutputStream(GZIPOutputStream(bytes)).use { out ->
            out.writeByte(10); out.writeUTF("")
            out.writeByte(10); out.writeUTF("Data")
            out.writeByte(8); out.writeUTF("LevelName"); out.writeUTF(name)
            out.writeByte(4); out.writeUTF("LastPlayed"); out.writeLong(1_700_000_000_000)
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
        assertContentEquals(gunzip(expected), gunzip(folder.resolve("level.dat")))
    }
}
