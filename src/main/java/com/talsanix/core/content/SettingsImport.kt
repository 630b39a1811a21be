package com.talsanix.core.content

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Copies a handful of user settings (options.txt, servers.dat) from elsewhere
 * on disk into an instance — but only when the instance doesn't already have
 * them, so nothing already present in the instance is ever overwritten.
 */
object SettingsImport {

    /** The settings files we're willing to carry between installs. */
    val FILES: List<String> = listOf("options.txt", "servers.dat")

    /** What got copied, and from where. */
    data class ImportedFile(val name: String, val from: Path)

    /**
     * For each [FILES] entry absent from [gameDir], copies the non-empty copy
     * with the newest modification time found among [sources]. Returns the
     * copies made. Directories in [sources] equal (after normalising) to
     * [gameDir] are ignored.
     */
    fun importMissing(gameDir: Path, sources: List<Path>): List<ImportedFile> {
        val target = gameDir.toAbsolutePath().normalize()
        // Dropping the target keeps an instance from importing from itself.
        val sourceDirs = sources
            .map { it.toAbsolutePath().normalize() }
            .filter { it != target }
            .distinct()

        val imported = mutableListOf<ImportedFile>()
        for (name in FILES) {
            val dest = target.resolve(name)
            if (Files.exists(dest)) continue
            // Empty files are skipped; when modification times tie, the earliest source in the
            // list wins.
            val newest = sourceDirs.asSequence()
                .map { it.resolve(name) }
                .filter { Files.isRegularFile(it) }
                .filter { Files.size(it) > 0 }
                .maxByOrNull { Files.getLastModifiedTime(it) }
                ?: continue
            // The instance directory may not exist yet.
            Files.createDirectories(target)
            // Copy to a side file and then move it atomically, so dest never exists half-written;
            // a partial dest would pass the exists check and block every later import.
            val partial = target.resolve("$name.importing")
            Files.copy(newest, partial, StandardCopyOption.REPLACE_EXISTING)
            Files.move(partial, dest, StandardCopyOption.ATOMIC_MOVE)
            imported += ImportedFile(name, newest)
        }
        return imported
    }
}
