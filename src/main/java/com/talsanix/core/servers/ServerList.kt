/*
 * Each call rereads the file, and only the path is kept between calls. read() turns every stored
 * map into a ServerEntry through toEntry. add, update and remove each pass a change to edit, which
 * loads the root, applies the change, then backs up the old file and writes the new one.
 */
package com.talsanix.core.servers

import com.talsanix.core.nbt.Nbt
import com.talsanix.core.nbt.NbtList
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Base64

/**
 * Reads, adds, updates and removes entries in the game's
 * `servers.dat`. Writes go through the plain maps and lists that
 * [Nbt] understands, starting from an empty root when the game has
 * never created the file, and back up the previous file first.
 */
class ServerList(
    private val file: Path,
) {
    /**
     * Entries keep file order, so their positions are the indexes that update and remove expect.
     */
    fun read(): List<ServerEntry> = servers().map(::toEntry)

    fun add(
        name: String,
        address: String,
    ): Unit =
        edit { list ->
            list.items.add(
                mutableMapOf(
                    "name" to name.trim(),
                    "ip" to address.trim(),
                ),
            )
        }

    fun update(
        index: Int,
        name: String,
        address: String,
    ): Unit =
        edit { list ->
            @Suppress("UNCHECKED_CAST")
            val entry = list.items[index] as MutableMap<String, Any?>
            entry["name"] = name.trim()
            entry["ip"] = address.trim()
        }

    fun remove(index: Int): Unit = edit { it.items.removeAt(index) }

    private fun servers(): List<MutableMap<String, Any?>> {
        // A file that does not exist reads as an empty list, not an error.
        if (Files.isRegularFile(file).not()) return emptyList()
        val root = Nbt.read(file)
        val list = root["servers"] as? NbtList ?: return emptyList()
        @Suppress("UNCHECKED_CAST")
        return list.items.map { it as MutableMap<String, Any?> }
    }

    private fun edit(change: (NbtList) -> Unit) {
        val root =
            if (Files.isRegularFile(file)) {
                Nbt.read(file)
            } else {
                linkedMapOf<String, Any?>()
            }
        // The new list is attached to the root, so entries the change adds get written.
        val list =
            (root["servers"] as? NbtList)
                ?: Nbt.compoundList().also { root["servers"] = it }
        // The change runs before the backup and the write, so an invalid index fails with the file
        // left untouched.
        change(list)
        // The backup is replaced on every edit and holds only the state before the latest edit.
        if (Files.isRegularFile(file)) {
            Files.copy(
                file,
                file.resolveSibling("servers.dat_ad_backup"),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
        Files.createDirectories(file.parent)
        Nbt.write(file, root, gzip = false)
    }

    private fun toEntry(map: Map<String, Any?>): ServerEntry =
        ServerEntry(
            name = map["name"] as? String ?: "Minecraft Server",
            address = map["ip"] as? String ?: "",
            icon =
                (map["icon"] as? String)?.let {
                    // An icon that cannot be decoded becomes null and does not fail the read.
                    runCatching { Base64.getDecoder().decode(it) }.getOrNull()
                },
        )
}
