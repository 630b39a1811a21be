package com.talsanix.core.migration

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.extension
import kotlin.io.path.name

/**
 * Adopts an existing install by **moving its directory in place** — no
 * file copying, so the old folder no longer exists afterwards.
 *
 * JSON files under the new location may store **absolute** paths that just
 * became stale. [rewritePaths] fixes them in place.
 */
object FolderMigration {

    data class Outcome(
        val path: Path,
        /** True when the directory was moved. False means it was left untouched. */
        val moved: Boolean,
        val problem: String? = null,
    )

    /**
     * Moves [old] to [new], adopting whatever is there.
     *
     * If [new] already exists it is never overwritten.
     */
    fun adopt(old: Path, new: Path): Outcome = when {
        /**
         * An existing target wins even when old still exists, and the outcome then points at new.
         */
        Files.exists(new) -> Outcome(new, moved = false)
        !Files.isDirectory(old) -> Outcome(new, moved = false)
        else -> try {
            Files.createDirectories(new.parent)
            // ATOMIC_MOVE permits only a rename, so a move across file systems throws into the
            // catch below and leaves old where it was.
            Files.move(old, new, StandardCopyOption.ATOMIC_MOVE)
            Outcome(new, moved = true)
        } catch (e: IOException) {
            // On failure the outcome points at old, so callers keep using the untouched original.
            Outcome(old, moved = false, problem = "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * Rewrites every reference to a [replacements] key in the JSON files
     * under [root] to the corresponding value, skipping any path that passes
     * through a directory named in [skipDirs].
     * Returns the files actually rewritten.
     */
    fun rewritePaths(
        root: Path,
        replacements: Map<Path, Path>,
        skipDirs: Set<String> = SKIP,
    ): List<Path> {
        if (replacements.isEmpty() || !Files.isDirectory(root)) return emptyList()

        // java.nio hands back platform separators, so a Windows path needs its
        // backslashes doubled before it can be spliced into a JSON string.
        val pairs = replacements.map { (from, to) -> escape(from.toString()) to escape(to.toString()) }
        val rewritten = mutableListOf<Path>()

        // Files more than four levels below root are never visited.
        Files.walk(root, MAX_DEPTH).use { stream ->
            stream
                .filter { Files.isRegularFile(it) && it.extension.equals("json", ignoreCase = true) }
                .filter { file -> root.relativize(file).none { it.name in skipDirs } }
                .forEach { file ->
                    // A file that can't be read as UTF-8 text is left as it is.
                    val text = runCatching { Files.readString(file) }.getOrNull() ?: return@forEach
                    // Replacements run in map order and ignore case, so a later key can match text
                    // an earlier one produced. A key matches only a whole path or a path's start:
                    // "/old" is not "/older".
                    val updated = pairs.fold(text) { acc, (from, to) ->
                        Regex(Regex.escape(from) + """(?=[\\/"]|$)""", RegexOption.IGNORE_CASE).replace(acc) { to }
                    }
                    if (updated != text) {
                        val staging = file.resolveSibling(file.name + ".migrating")
                        Files.writeString(staging, updated)
                        // The text goes to a sibling first and is then swapped in, so an
                        // interrupted write leaves the file whole. A leftover ".migrating" file
                        // fails the json filter on later runs.
                        Files.move(staging, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                        rewritten.add(file)
                    }
                }
        }
        return rewritten
    }

    /** A literal backslash must be doubled before the string is re-read as JSON. */
    private fun escape(path: String): String = path.replace("\\", "\\\\")

    private const val MAX_DEPTH = 4

    private val SKIP = setOf("runtimes", "cache", "offline-bundle", "updates", "logs")
}
