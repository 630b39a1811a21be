/*
 * Checks that Nbt.read followed by Nbt.write reproduces a file byte for byte, both plain and
 * gzip-compressed. every writes a root compound by hand with DataOutputStream, containing one tag
 * of each type id from 1 to 12. Numbers are therefore big-endian, and names and strings use Java's
 * modified UTF-8 via writeUTF.
 */
package com.talsanix.core.nbt

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.test.Test
import kotlin.test.assertContentEquals
import org.junit.jupiter.api.io.TempDir

class NbtTest {
    @TempDir
    lateinit var dir: Path

    private fun every(): ByteArray = ByteArrayOutputStream().also { b ->
        DataOutputStream(b).use { o ->
            fun tag(t: Int, n: String) { o.writeByte(t); o.writeUTF(n) }
            tag(10, "root")
            tag(1, "b"); o.writeByte(-3)
            tag(2, "s"); o.writeShort(-300)
            tag(3, "i"); o.writeInt(70000)
            tag(4, "l"); o.writeLong(-1L shl 40)
            tag(5, "f"); o.writeFloat(1.5f)
            // A double written as raw bits with a nonstandard NaN payload, so reading and writing
            // must keep the exact bits.
            tag(6, "d"); o.writeLong(0x7ff8000000000001)
            tag(7, "ba"); o.writeInt(2); o.write(byteArrayOf(9, -9))
            tag(8, "str"); o.writeUTF("héllo")
            // List header: element type id, then count, then elements; here 2 ints (1 and 2).
            tag(9, "ints"); o.writeByte(3); o.writeInt(2); o.writeInt(1); o.writeInt(2)
            // An empty list with element type 4.
            tag(9, "none"); o.writeByte(4); o.writeInt(0)
            // A list holding one compound with "k" = "v", closed by an end byte 0.
            tag(9, "cs"); o.writeByte(10); o.writeInt(1); tag(8, "k"); o.writeUTF("v"); o.writeByte(0)
            // A nested compound holding an int array and a long array of one element each, then
            // its end byte.
            tag(10, "c"); tag(11, "ia"); o.writeInt(1); o.writeInt(-1); tag(12, "la"); o.writeInt(1); o.writeLong(5); o.writeByte(0)
            // End byte of the root compound.
            o.writeByte(0)
        }
    }.toByteArray()

    @Test
    fun `every tag type reads and writes back byte for byte, plain and gzipped`() {
        val plain = dir.resolve("p.dat").also { Files.write(it, every()) }
        // The third argument selects gzip output.
        Nbt.write(plain, Nbt.read(plain), false)
        assertContentEquals(every(), Files.readAllBytes(plain))

        val gz = dir.resolve("g.dat")
        Files.write(gz, ByteArrayOutputStream().also { GZIPOutputStream(it).use { z -> z.write(every()) } }.toByteArray())
        Nbt.write(gz, Nbt.read(gz), true)
        assertContentEquals(every(), GZIPInputStream(Files.newInputStream(gz)).use { it.readBytes() })
    }
}
