/*
 * Makes zip backups of world folders and launcher settings files under one directory, keeps a JSON
 * index of them, and restores or deletes them. Each backup writes its archive first, then record
 * appends an entry through save. Restoring settings first backs up the current files.
 */
package com.talsanix.core.backup

import com.talsanix.core.worlds.WorldService
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.fileSize
import kotlin.io.path.inputStream
import kotlin.io.path.isRegularFile
import kotlin.io.path.outputStream
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Creates and restores backups for worlds and launcher configuration. */
class BackupService(
    private val dir: Path
) {
    private val index = dir.resolve("backups.json")
    private val json  = Json { ignoreUnknownKeys = true }
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")

    /**
     * A missing or unreadable index gives an empty list. Entries whose archive no longer exists
     * are dropped, and the rest are sorted newest first.
     */
    fun history(): List<BackupEntry> =
        if (!index.isRegularFile()) emptyList()
        else runCatching {
            json.decodeFromString(ListSerializer(BackupEntry.serializer()), index.readText())
        }.getOrDefault(emptyList()).filter { Path.of(it.file).isRegularFile() }.sortedByDescending { it.createdAt }

    fun backupWorld(world: Path, worldName: String): BackupEntry {
        // The random suffix keeps two backups of the same world taken in the same second apart.
        val target = dir.resolve("worlds").resolve("${safe(worldName)}_${uniqueStamp()}.zip")
        WorldService(world.parent).zip(world, target)
        return record(BackupKind.WORLD, worldName, world.toString(), target)
    }

    fun backupConfig(files: List<Path>): BackupEntry {
        val target = dir.resolve("config").resolve("launcher-settings_${uniqueStamp()}.zip")
        // The folder must exist before outputStream opens the file.
        target.parent.createDirectories()
        ZipOutputStream(target.outputStream()).use { zip ->
            files.filter { it.isRegularFile() }.forEach { f ->
                zip.putNextEntry(ZipEntry(f.fileName.toString()))
                f.inputStream().use { it.copyTo(zip) }; zip.closeEntry()
            }
        }
        // The source is the first file's folder, or empty when no files are given.
        return record(BackupKind.CONFIG, "Launcher settings", files.firstOrNull()?.parent?.toString() ?: "", target)
    }

    fun restoreWorld(entry: BackupEntry, saves: Path): Path =
        WorldService(saves).import(Path.of(entry.file))

    /** Restores launcher settings files from a backup. Existing settings are backed up first. */
    fun restoreConfig(entry: BackupEntry, configDir: Path, currentFiles: List<Path>): BackupEntry {
        // Taken before any entry is read, so this copy exists even if the restore fails partway.
        val safety = backupConfig(currentFiles)
        ZipInputStream(Path.of(entry.file).inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { e ->
                val out = configDir.resolve(e.name).normalize()
                // Normalizing before startsWith rejects names such as "../x" that would land
                // outside configDir. A directory entry aborts the restore.
                require(out.startsWith(configDir) && !e.isDirectory) { "Unsafe path in backup: ${e.name}" }
                // Writing to a sibling file and then moving it replaces the target in one step.
                val tmp = out.resolveSibling("${out.fileName}.restore")
                Files.copy(zip, tmp, StandardCopyOption.REPLACE_EXISTING)
                Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING)
            }
        }
        return safety
    }

    fun delete(id: String) {
        val e = history().firstOrNull { it.id == id } ?: return
        Path.of(e.file).deleteIfExists(); save(history().filterNot { it.id == id })
    }

    private fun record(kind: BackupKind, label: String, source: String, file: Path): BackupEntry {
        val e = BackupEntry(UUID.randomUUID().toString(), kind, label, source, file.toString(), System.currentTimeMillis(), file.fileSize())
        // history drops entries whose archive is missing, so every save also prunes them.
        save(history() + e); return e
    }

    private fun save(entries: List<BackupEntry>) {
        dir.createDirectories(); index.writeText(json.encodeToString(ListSerializer(BackupEntry.serializer()), entries))
    }

    /**
     * The timestamp is precise to the second and is followed by the first six characters of a
     * random UUID.
     */
    private fun uniqueStamp(): String = "${LocalDateTime.now().format(stamp)}_${UUID.randomUUID().toString().take(SUFFIX)}"

    /**
     * Runs of slashes, reserved characters or whitespace become one underscore, so "My  World"
     * gives "My_World". The result is cut to 48 characters.
     */
    private fun safe(name: String) = name.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_").take(MAX_NAME)

    private companion object {
        const val MAX_NAME = 48
        const val SUFFIX = 6
    }
}
