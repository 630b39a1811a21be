/*
 * Keeps a folder of imported skin images plus a JSON index describing them. Each change rereads
 * the index through list, edits that list in memory and rewrites the whole index through save, so
 * entries whose image file has vanished drop out on the next write. Images are stored under a
 * random id, and add skips a file whose content hash is already indexed.
 */
package com.talsanix.core.skin

import com.talsanix.core.update.Sha256
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlin.io.path.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.pathString
import kotlin.io.path.readText
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class SkinLibrary(private val dir: Path) {

    private val index = dir.resolve("library.json")
    private val json = Json { ignoreUnknownKeys = true }

    fun list(): List<LibrarySkin> {
        if (!index.isRegularFile()) return emptyList()
        // An unreadable or malformed index throws, so no later save overwrites it as empty.
        val entries = json.decodeFromString(ListSerializer(LibrarySkin.serializer()), index.readText())
        return entries.filter { Path(it.file).isRegularFile() }
    }

    /** Imports [source] into the library, or returns the existing entry with the same hash. */
    fun add(source: Path, name: String): LibrarySkin {
        val image = SkinFiles.validateSkin(source)
        val hash = Sha256.of(source)
        // Returns the existing entry unchanged, so a duplicate import keeps its old name rather
        // than the new one.
        list().find { it.sha256 == hash }?.let { return it } // already in the library

        dir.createDirectories()
        val id = UUID.randomUUID().toString()
        val stored = dir.resolve("$id.png")
        Files.copy(source, stored, StandardCopyOption.REPLACE_EXISTING)

        val entry = LibrarySkin(
            id = id,
            name = name.ifBlank { source.name.removeSuffix(".png") },
            file = stored.pathString,
            model = SkinFiles.detectModel(image),
            sha256 = hash,
            addedAt = System.currentTimeMillis(),
        )
        save(list() + entry)
        return entry
    }

    fun rename(id: String, name: String) {
        // An unknown id leaves every entry as it was but still rewrites the index.
        save(list().map { if (it.id == id) it.copy(name = name.trim()) else it })
    }

    fun remove(id: String) {
        val entry = list().find { it.id == id } ?: return
        // The image is deleted before the index is rewritten, and an unknown id returns without
        // changing anything.
        Path(entry.file).deleteIfExists()
        save(list().filterNot { it.id == id })
    }

    /**
     * Overwrites the whole index, so callers must pass the complete list.
     */
    private fun save(entries: List<LibrarySkin>) {
        dir.createDirectories()
        Files.writeString(index, json.encodeToString(ListSerializer(LibrarySkin.serializer()), entries))
    }
}
