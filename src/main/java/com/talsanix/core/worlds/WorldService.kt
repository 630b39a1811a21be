package com.talsanix.core.worlds

import com.talsanix.core.nbt.Nbt
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * Reading and editing singleplayer worlds in a saves folder: metadata from `level.dat`,
 * rename, duplicate, backup-to-zip and import, using the [Nbt] codec.
 */
class WorldService(private val saves: Path) {

    companion object {
        const val LEVEL = "level.dat"
        /** Indexed by the `GameType` int: survival, creative, adventure, spectator. */
        private val GAME_MODES = listOf("Survival", "Creative", "Adventure", "Spectator")

        /** Total bytes under [folder], or 0 if the walk fails; can be slow on big worlds. */
        fun sizeOf(folder: Path): Long = runCatching {
            Files.walk(folder).use { s ->
                s.filter { Files.isRegularFile(it) }.mapToLong { Files.size(it) }.sum()
            }
        }.getOrDefault(0L)
    }

    /** Every world with a `level.dat`, most recently played first. Unreadable ones are skipped. */
    fun list(): List<WorldInfo> {
        if (!Files.isDirectory(saves)) return emptyList()
        // The list is built inside `use` so the directory stream closes before worlds are read.
        return Files.list(saves).use { s -> s.filter { Files.isRegularFile(it.resolve(LEVEL)) }.toList() }
            .mapNotNull { runCatching { read(it) }.getOrNull() }
            .sortedByDescending { it.lastPlayed }
    }

    fun read(folder: Path): WorldInfo {
        // A missing Data compound leaves every field to its fallback.
        val data = (Nbt.read(folder.resolve(LEVEL))["Data"] as? MutableMap<String, Any?>)
            ?: mutableMapOf()
        return WorldInfo(
            folder = folder,
            name = (data["LevelName"] as? String)?.takeIf { it.isNotBlank() } ?: folder.fileName.toString(),
            lastPlayed = (data["LastPlayed"] as? Number)?.toLong() ?: Files.getLastModifiedTime(folder).toMillis(),
            gameMode = GAME_MODES.getOrElse((data["GameType"] as? Number)?.toInt() ?: -1) { "Unknown" },
            hardcore = (data["hardcore"] as? Number)?.toInt() == 1,
            version = (data["Version"] as? Map<*, *>)?.get("Name") as? String,
            icon = folder.resolve("icon.png").takeIf { Files.isRegularFile(it) },
            sizeBytes = sizeOf(folder),
        )
    }

    /**
     * Renames a world in place by patching `Data.LevelName` inside its `level.dat`,
     * after saving a copy of the old file as `level.dat_ad_rename`.
     */
    fun rename(folder: Path, newName: String) {
        // The blank check runs before trimming, so whitespace-only names are rejected.
        require(newName.isNotBlank()) { "Enter a name" }
        val levelDat = folder.resolve(LEVEL)
        val root = Nbt.read(levelDat)
        val data = root["Data"] as? MutableMap<String, Any?>
            ?: error("This world's level.dat has no Data section")
        // Back up first.
        Files.copy(levelDat, folder.resolve("level.dat_ad_rename"), StandardCopyOption.REPLACE_EXISTING)
        data["LevelName"] = newName.trim()
        Nbt.write(levelDat, root, true)
    }

    /**
     * Copies a world to a new `<name> (copy)` folder in [saves] and renames that copy —
     * never the original.
     * @return the new world's folder.
     */
    fun duplicate(folder: Path): Path {
        val target = uniqueFolder(folder.fileName.toString() + " (copy)")
        copyTree(folder, target)
        // Give the copy its own LevelName; a failure here is ignored.
        runCatching { rename(target, read(folder).name + " (copy)") }
        // Removes the backup the rename just made, or one copied over from the source.
        Files.deleteIfExists(target.resolve("level.dat_ad_rename"))
        Files.deleteIfExists(target.resolve("session.lock"))
        return target
    }

    /** Writes the world folder to [target] as a zip (entries rooted at the folder name), via a `.part` file. */
    fun zip(folder: Path, target: Path) {
        Files.createDirectories(target.parent)
        val part = target.resolveSibling(target.fileName.toString() + ".part")
        ZipOutputStream(Files.newOutputStream(part)).use { zip ->
            Files.walk(folder).use { s ->
                s.filter { Files.isRegularFile(it) && it.fileName.toString() != "session.lock" }
                    .forEach { file ->
                        zip.putNextEntry(ZipEntry(folder.fileName.toString() + "/" +
                                folder.relativize(file).toString().replace('\\', '/')))
                        Files.copy(file, zip)
                        zip.closeEntry()
                    }
            }
        }
        // The zip stream is closed before this move, so a failed write never leaves a truncated
        // file at target.
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING)
    }

    /**
     * Imports a world into [saves] from a world *folder* (contains `level.dat`) or a
     * *zip* holding a world (at its root or inside a folder).
     * @return the imported world's new folder.
     */
    fun import(source: Path): Path {
        if (Files.isDirectory(source)) {
            require(Files.isRegularFile(source.resolve(LEVEL))) { "That folder isn't a Minecraft world (no level.dat)." }
            val target = uniqueFolder(source.fileName.toString())
            copyTree(source, target)
            return target
        }
        val root = levelRootInZip(source)
            ?: error("That zip doesn't contain a Minecraft world (no level.dat).")
        // Name from the zip root folder, else the file; imported *into* saves regardless of
        // where the level.dat sits inside the archive.
        val raw = root.trimEnd('/').substringAfterLast('/').ifBlank { source.fileName.toString().removeSuffix(".zip") }
        val target = uniqueFolder(raw)
        ZipFile(source.toFile()).use { zip ->
            for (entry in zip.entries().asSequence()) {
                // Directory entries are skipped because each file's parent directories are created
                // on demand; with an empty root every file entry is taken.
                if (entry.isDirectory || !entry.name.startsWith(root)) continue
                // Normalizing collapses any `..` segments before the containment check below, so
                // an entry like `../x` resolves outside target and is rejected.
                val dest = target.resolve(entry.name.removePrefix(root)).normalize()
                require(dest.startsWith(target)) { "Unsafe path in zip: ${entry.name}" } // zip-slip guard
                Files.createDirectories(dest.parent)
                zip.getInputStream(entry).use { Files.copy(it, dest, StandardCopyOption.REPLACE_EXISTING) }
            }
        }
        return target
    }

    /** The entry-name prefix of the shortest `level.dat` in a zip ("" = root, else "Name/"), or null. */
    private fun levelRootInZip(zipFile: Path): String? = ZipFile(zipFile.toFile()).use { zip ->
        zip.entries().asSequence()
            .map { it.name }
            .filter { it == LEVEL || it.endsWith("/$LEVEL") }
            .minByOrNull { it.length }
            ?.removeSuffix(LEVEL)
    }

    private fun uniqueFolder(base: String): Path {
        // "a:b" becomes "a_b"; a name that is blank after cleaning becomes "World".
        val clean = base.replace(Regex("""[\\/:*?"<>|]"""), "_").trim().ifBlank { "World" }
        var p = saves.resolve(clean)
        var n = 2
        // If "World" is taken this tries "World (2)", then "World (3)", and so on.
        while (Files.exists(p)) { p = saves.resolve("$clean ($n)"); n++ }
        return p
    }

    private fun copyTree(from: Path, to: Path) {
        // The walk visits a directory before its contents, so each destination folder exists
        // before files are copied into it; the first element is `from` itself, which creates `to`.
        Files.walk(from).use { s ->
            s.forEach { src ->
                if (src.fileName.toString() == "session.lock") return@forEach
                val dst = to.resolve(from.relativize(src).toString())
                if (Files.isDirectory(src)) Files.createDirectories(dst)
                else Files.copy(src, dst, StandardCopyOption.COPY_ATTRIBUTES)
            }
        }
    }
}
