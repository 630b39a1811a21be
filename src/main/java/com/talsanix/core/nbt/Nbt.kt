/*
 * Reads and writes NBT files with a recursive switch on the tag type. read checks for gzip and a
 * compound root, then readCompound and readPayload descend until each compound's END tag. write
 * mirrors this, with typeOf choosing each tag id from the Kotlin value's class. The root's name
 * travels in NamedRoot, a map subclass, so a tree read from disk keeps that name when written.
 * Lists carry their element type in NbtList, which lets an empty list be written back with its
 * original id.
 */
package com.talsanix.core.nbt

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInput
import java.io.DataInputStream
import java.io.DataOutput
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * The game's NBT codec over plain values: compounds are insertion-ordered
 * `MutableMap<String, Any?>`, lists are [NbtList], and the other tags map to
 * Byte, Short, Int, Long, Float, Double, ByteArray, String, IntArray and LongArray.
 * Reading and writing back an unchanged tree gives the same uncompressed bytes.
 */
object Nbt {
    /**
     * These are the tag ids as they appear on disk. END only closes a compound and is never a
     * value.
     */
    private const val END = 0
    private const val BYTE = 1
    private const val SHORT = 2
    private const val INT = 3
    private const val LONG = 4
    private const val FLOAT = 5
    private const val DOUBLE = 6
    private const val BYTE_ARRAY = 7
    private const val STRING = 8
    private const val LIST = 9
    private const val COMPOUND = 10
    private const val INT_ARRAY = 11
    private const val LONG_ARRAY = 12

    /** Reads the root compound of [path], gunzipping it when it starts with the gzip magic. */
    fun read(path: Path): MutableMap<String, Any?> {
        val bytes = Files.readAllBytes(path)
        // Gzip is detected by the two magic bytes 1f 8b, so an uncompressed file is read as it is.
        val gzipped = bytes.size >= 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()
        var input: InputStream = ByteArrayInputStream(bytes)
        if (gzipped) input = GZIPInputStream(input)
        // DataInput reads numbers big-endian and strings as modified UTF-8 with a two-byte length
        // prefix.
        return DataInputStream(input.buffered()).use { data ->
            val type = data.readUnsignedByte()
            if (type != COMPOUND) throw IOException("$path is not an NBT compound (root tag $type)")
            // The root becomes a NamedRoot so that write can restore its name.
            val root = NamedRoot(data.readUTF())
            readCompound(data, root)
            root
        }
    }

    /**
     * Writes [root] as the root compound of [path], gzipped when [gzip] is set. The root keeps
     * the name it was read with (empty for a new map). The whole file is encoded before
     * anything is written, so a value that can't be encoded leaves the old file untouched.
     */
    fun write(path: Path, root: Map<String, Any?>, gzip: Boolean) {
        val buffer = ByteArrayOutputStream()
        // Closing the DataOutputStream through use also closes the gzip stream, which writes the
        // gzip trailer before the buffer is read.
        val sink = if (gzip) GZIPOutputStream(buffer) else buffer
        DataOutputStream(sink).use { out ->
            out.writeByte(COMPOUND)
            // Any map that this codec did not read gets an empty root name.
            out.writeUTF((root as? NamedRoot)?.name ?: "")
            writeCompound(out, root)
        }
        Files.write(path, buffer.toByteArray())
    }

    /** A new empty list whose element type is compound. */
    fun compoundList(): NbtList = NbtList(COMPOUND)

    /** The root compound, remembering its tag name so it is written back unchanged. */
    private class NamedRoot(val name: String) : LinkedHashMap<String, Any?>()

    private fun readCompound(input: DataInput, into: MutableMap<String, Any?>) {
        while (true) {
            // The type is read unsigned, so a byte such as 0xff becomes 255 and falls into
            // readPayload's unknown-type error.
            val type = input.readUnsignedByte()
            if (type == END) return
            val name = input.readUTF()
            // A repeated name overwrites the earlier value, and the value keeps its first position
            // in the LinkedHashMap.
            into[name] = readPayload(input, type)
        }
    }

    private fun readPayload(input: DataInput, type: Int): Any? {
        return when (type) {
            BYTE -> input.readByte()
            SHORT -> input.readShort()
            INT -> input.readInt()
            LONG -> input.readLong()
            FLOAT -> Float.fromBits(input.readInt())
            DOUBLE -> Double.fromBits(input.readLong())
            // Array lengths are signed ints read from the file; a negative length makes the array
            // constructor throw.
            BYTE_ARRAY -> ByteArray(input.readInt()).also { input.readFully(it) }
            STRING -> input.readUTF()
            LIST -> {
                // An empty list keeps the item type found in the file, which write uses when there
                // are no items to take the type from.
                val itemType = input.readUnsignedByte()
                val size = input.readInt()
                NbtList(itemType).also { list ->
                    repeat(size) { list.items.add(readPayload(input, itemType)) }
                }
            }
            // Nested compounds are plain LinkedHashMaps; only the root is a NamedRoot.
            COMPOUND -> LinkedHashMap<String, Any?>().also { readCompound(input, it) }
            INT_ARRAY -> IntArray(input.readInt()) { input.readInt() }
            LONG_ARRAY -> LongArray(input.readInt()) { input.readLong() }
            else -> throw IOException("Unknown NBT tag type $type")
        }
    }

    private fun writeCompound(out: DataOutput, map: Map<*, *>) {
        for ((key, value) in map) {
            // A non-string key throws while the output is still only in the buffer, so the file is
            // not touched.
            require(key is String) { "NBT compound key $key is not a string" }
            // The tag id comes from typeOf before the name is written, so an unsupported value
            // throws before its name reaches the output.
            out.writeByte(typeOf(value))
            out.writeUTF(key)
            writePayload(out, value)
        }
        out.writeByte(END)
    }

    private fun writePayload(out: DataOutput, value: Any?) {
        when (value) {
            is Byte -> out.writeByte(value.toInt())
            is Short -> out.writeShort(value.toInt())
            is Int -> out.writeInt(value)
            is Long -> out.writeLong(value)
            // Raw bits keep NaN payloads as read.
            is Float -> out.writeInt(value.toRawBits())
            is Double -> out.writeLong(value.toRawBits())
            is ByteArray -> { out.writeInt(value.size); out.write(value) }
            is String -> out.writeUTF(value)
            is NbtList -> {
                // A non-empty list takes the type of its first item, and every later item must
                // match. For example, an Int followed by a Long fails with types 3 and 4.
                val itemType = if (value.items.isEmpty()) value.type else typeOf(value.items[0])
                out.writeByte(itemType)
                out.writeInt(value.items.size)
                for (item in value.items) {
                    require(typeOf(item) == itemType) { "NBT list mixes tag types $itemType and ${typeOf(item)}" }
                    writePayload(out, item)
                }
            }
            is Map<*, *> -> writeCompound(out, value)
            is IntArray -> { out.writeInt(value.size); value.forEach(out::writeInt) }
            is LongArray -> { out.writeInt(value.size); value.forEach(out::writeLong) }
            else -> throw IllegalArgumentException("No NBT tag for ${value?.javaClass?.name ?: "null"}")
        }
    }

    /**
     * Maps the value's runtime class to a tag id. Null has no tag, so a null value can't be
     * written.
     */
    private fun typeOf(value: Any?): Int = when (value) {
        is Byte -> BYTE
        is Short -> SHORT
        is Int -> INT
        is Long -> LONG
        is Float -> FLOAT
        is Double -> DOUBLE
        is ByteArray -> BYTE_ARRAY
        is String -> STRING
        is NbtList -> LIST
        is Map<*, *> -> COMPOUND
        is IntArray -> INT_ARRAY
        is LongArray -> LONG_ARRAY
        else -> throw IllegalArgumentException("No NBT tag for ${value?.javaClass?.name ?: "null"}")
    }
}
