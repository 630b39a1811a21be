/*
 * Tracks and changes which resource packs an instance uses, with the options file as the only
 * record of what is enabled. Listing reads each pack entry in the directory and marks it enabled
 * when its "file/<fileName>" id appears in the quoted list on the resourcePacks: line. Toggling
 * rewrites that one line from the current list, so reads and writes share the same id format and
 * parsing.
 */
package com.talsanix.core.content

import com.talsanix.core.servers.ServerPing
import com.talsanix.core.worlds.WorldService
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Manages an instance's resource packs: lists them from the pack directory
 * (zipped packs and already-extracted folders), reads `pack.mcmeta`
 * metadata and `pack.png` thumbnails, enables/disables packs by editing
 * `resourcePacks:` in the options file — without disturbing any other line
 * in it — and imports new packs from elsewhere.
 */
class ResourcePackManager(private val dir: Path, private val options: Path) {

    fun list(): List<ResourcePack> {
        if (!Files.isDirectory(dir)) return emptyList()
        val enabled = enabledIds()
        // Only directories and names ending in ".zip" count as packs, so stray files in the
        // directory are ignored.
        return Files.list(dir).use { stream ->
            stream.filter { Files.isDirectory(it) || it.fileName.toString().endsWith(".zip") }
                .toList()
        }
            .map { read(it, enabled) }
            .sortedWith(compareByDescending<ResourcePack> { it.enabled }.thenBy { it.name.lowercase() })
    }

    private fun read(path: Path, enabled: Set<String>): ResourcePack {
        // A missing or unparsable pack.mcmeta, or one without a "pack" object, leaves mcmeta null,
        // so the pack still lists with a null packFormat.
        val mcmeta = readEntry(path, "pack.mcmeta")?.let {
            runCatching {
                Json.parseToJsonElement(it.decodeToString()).jsonObject["pack"]?.jsonObject
            }.getOrNull()
        }
        // A folder's size comes from WorldService.sizeOf; a zip's size is its file length.
        val size = if (Files.isDirectory(path)) WorldService.sizeOf(path) else Files.size(path)
        return ResourcePack(
            path = path,
            name = path.fileName.toString().removeSuffix(".zip"),
            description = ServerPing.plainText(mcmeta?.get("description")).replace(Regex("§."), ""),
            packFormat = mcmeta?.get("pack_format")?.jsonPrimitive?.intOrNull,
            enabled = "file/${path.fileName}" in enabled,
            hasIcon = readEntry(path, "pack.png") != null,
            sizeBytes = size,
        )
    }

    /** The pack's `pack.png` bytes, or null if there isn't one. */
    fun icon(pack: ResourcePack): ByteArray? = readEntry(pack.path, "pack.png")

    /** Toggle a pack and persist the options file, a backup first. */
    fun setEnabled(pack: ResourcePack, enabled: Boolean) {
        val id = "file/${pack.path.fileName}"
        // Removing the id first stops it from appearing twice; enabling then appends it, so a
        // re-enabled pack moves to the end of the list.
        val ids = enabledList().filter { it != id }
        writeEnabled(if (enabled) ids + id else ids)
    }

    /** Copy a pack into the pack directory (ZIP file or folder); returns the installed path. */
    fun import(source: Path): Path {
        require(source.fileName.toString().endsWith(".zip") || Files.isDirectory(source)) {
            "Resource packs are .zip files or folders."
        }
        require(readEntry(source, "pack.mcmeta") != null) {
            "That isn't a resource pack (no pack.mcmeta)."
        }
        Files.createDirectories(dir)
        val target = dir.resolve(source.fileName.toString())
        // An existing pack with the same file name is never overwritten.
        require(!Files.exists(target)) {
            "A pack named ${source.fileName} is already installed."
        }
        return if (Files.isDirectory(source)) copyDir(source, target) else Files.copy(source, target)
    }

    private fun enabledIds(): Set<String> = enabledList().toSet()

    private fun enabledList(): List<String> {
        if (!Files.isRegularFile(options)) return emptyList()
        val line = Files.readAllLines(options).firstOrNull {
            it.startsWith("resourcePacks:")
        } ?: return emptyList()
        // Each double-quoted string becomes one id: resourcePacks:["vanilla","file/a.zip"] gives
        // ["vanilla","file/a.zip"].
        return Regex("\"([^\"]*)\"").findAll(line.removePrefix("resourcePacks:"))
            .map { it.groupValues[1] }.toList()
    }

    private fun writeEnabled(ids: List<String>) {
        // Lines are read before the backup, and the backup is replaced on every write.
        val lines = if (Files.isRegularFile(options)) Files.readAllLines(options) else emptyList()
        if (Files.isRegularFile(options)) {
            Files.copy(
                options, options.resolveSibling("options.txt.ad-backup"),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
        // "vanilla" is prepended when absent, so ["file/a.zip"] becomes
        // resourcePacks:["vanilla","file/a.zip"].
        val withVanilla = if ("vanilla" in ids) ids else listOf("vanilla") + ids
        val newLine = "resourcePacks:[" + withVanilla.joinToString(",") { "\"$it\"" } + "]"
        // Every line with the prefix is replaced; without one, the new line is appended and all
        // other lines stay as they were.
        val updated = if (lines.any { it.startsWith("resourcePacks:") }) {
            lines.map { if (it.startsWith("resourcePacks:")) newLine else it }
        } else {
            lines + newLine
        }
        Files.createDirectories(options.parent)
        Files.write(options, updated)
    }

    /**
     * A pack_format missing from PACK_FORMATS, such as 10, has no entry, so a lookup returns null.
     */
    companion object {
        /** pack_format number → the Minecraft versions it maps to. */
        val PACK_FORMATS = mapOf(
            1 to "1.6–1.8", 2 to "1.9–1.10", 3 to "1.11–1.12",
            4 to "1.13–1.14", 5 to "1.15–1.16.1", 6 to "1.16.2–1.16.5",
            7 to "1.17", 8 to "1.18", 9 to "1.19–1.19.2", 12 to "1.19.3",
            13 to "1.19.4", 15 to "1.20–1.20.1", 18 to "1.20.2",
            22 to "1.20.3–1.20.4", 32 to "1.20.5–1.20.6", 34 to "1.21–1.21.1",
            42 to "1.21.2–1.21.3", 46 to "1.21.4", 55 to "1.21.5",
            63 to "1.21.6", 64 to "1.21.7–1.21.8",
        )
    }
}
