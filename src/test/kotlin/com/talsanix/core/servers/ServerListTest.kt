/*
 * Checks ServerList against a servers.dat file written by hand in the uncompressed NBT tag format.
 * Reading gives one row per server entry, with a default name when an entry has none and a decoded
 * icon when one is present. add, update and remove rewrite the file. Before overwriting, they copy
 * the old bytes to a servers.dat_ad_backup file next to it. An out-of-range index throws before
 * anything is written.
 */
package com.talsanix.core.servers

import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import org.junit.jupiter.api.io.TempDir

class ServerListTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Writes a root compound with an empty name, holding a list named "servers" of two compounds:
     * the first has name, ip and a base64 icon; the second has only ip and a byte tag "hidden".
     * Each compound and the root end with a 0 byte.
     */
    private fun serversDat(file: Path) = file.also {
        DataOutputStream(Files.newOutputStream(it)).use { o ->
            fun tag(t: Int, n: String) { o.writeByte(t); o.writeUTF(n) }
            tag(10, ""); tag(9, "servers"); o.writeByte(10); o.writeInt(2)
            tag(8, "name"); o.writeUTF("Home"); tag(8, "ip"); o.writeUTF("mc.home:25570")
            tag(8, "icon"); o.writeUTF(Base64.getEncoder().encodeToString(byteArrayOf(1, 2))); o.writeByte(0)
            tag(8, "ip"); o.writeUTF("b.example"); tag(1, "hidden"); o.writeByte(1); o.writeByte(0)
            o.writeByte(0)
        }
    }

    /**
     * Flattens each entry to name, address and icon bytes so that whole lists can be compared.
     */
    private fun ServerList.rows() = read().map { listOf(it.name, it.address, it.icon?.toList()) }

    @Test
    fun `servers dat is read with name, address and icon`() {
        // The entry without a name reads as "Minecraft Server" with a null icon, and the base64
        // icon is decoded back to the bytes 1 and 2.
        assertEquals(
            listOf(listOf("Home", "mc.home:25570", listOf<Byte>(1, 2)), listOf("Minecraft Server", "b.example", null)),
            ServerList(serversDat(dir.resolve("servers.dat"))).rows(),
        )
    }

    @Test
    fun `add to a missing file, update keeps other keys, remove, back up, and a bad index writes nothing`() {
        // The parent folder does not exist yet, and add creates the file while trimming the spaces
        // around name and address.
        val fresh = ServerList(dir.resolve("new/servers.dat"))
        fresh.add(" A ", " a.example ")
        assertEquals(listOf(listOf("A", "a.example", null)), fresh.rows())

        val file = serversDat(dir.resolve("servers.dat"))
        val list = ServerList(file)
        val before = Files.readAllBytes(file)
        // update changes only the name and address, so the icon stored under its own key survives.
        list.update(0, "Home 2", "mc.home")
        assertEquals(listOf("Home 2", "mc.home", listOf<Byte>(1, 2)), list.rows()[0])
        // The backup holds exactly the bytes the file had before this first write.
        assertContentEquals(before, Files.readAllBytes(dir.resolve("servers.dat_ad_backup")))

        list.remove(0)
        assertEquals(listOf(listOf("Minecraft Server", "b.example", null)), list.rows())
        val now = Files.readAllBytes(file)
        // A bad index throws IndexOutOfBoundsException, and the byte comparison below proves the
        // file was not touched.
        assertFailsWith<IndexOutOfBoundsException> { list.update(5, "x", "y") }
        assertFailsWith<IndexOutOfBoundsException> { list.remove(1) }
        assertContentEquals(now, Files.readAllBytes(file))
        // The backup is not the current content, so it still holds an earlier state of the file.
        assertFalse(Files.readAllBytes(dir.resolve("servers.dat_ad_backup")).contentEquals(now))
    }
}
