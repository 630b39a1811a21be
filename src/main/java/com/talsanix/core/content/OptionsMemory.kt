package com.talsanix.core.content

import java.nio.file.Files
import java.nio.file.Path

/**
 * Remembers each line of `options.txt` by key, and restores keys that vanished from the file from the remembered values.
 */
object OptionsMemory {

    // The remembered values live in a hidden file, not in options.txt itself.
    private const val MEMORY = ".fireout/options-memory.txt"

    /** Fills [gameDir]'s options.txt back in from the remembered values; returns the number of lines restored. */
    fun restore(gameDir: Path): Int {
        val options = gameDir.resolve("options.txt")
        if (!Files.isRegularFile(options)) return 0
        val memoryFile = gameDir.resolve(MEMORY)

        val current = Files.readAllLines(options)
        val currentKeys = current.mapNotNull(::key).toSet()
        val remembered = if (Files.isRegularFile(memoryFile)) Files.readAllLines(memoryFile)
            else emptyList()

        // Only remembered keys missing from the current file are appended; values of keys already there are not changed.
        val restorable = remembered.filter { line ->
            val k = key(line) ?: return@filter false
            k !in currentKeys
        }
        if (restorable.isNotEmpty()) {
            val text = Files.readString(options)
            val sep = System.lineSeparator()
            // Without this, a file lacking a final newline would have its last line joined to the
            // first restored one.
            val prefix = if (text.isEmpty() || text.endsWith("\n")) "" else sep
            Files.writeString(options, text + prefix + restorable.joinToString(sep, postfix = sep))
        }

        // Update the memory: remembered ∪ current file.
        // Per key, the last one wins (memory first = older, current file last = newer), and the order is kept.
        val merged = LinkedHashMap<String, String>()
        // Current lines come last so their values win; a re-put key keeps its first position.
        for (line in remembered + current) {
            val k = key(line) ?: continue
            merged[k] = line
        }
        Files.createDirectories(memoryFile.parent)
        Files.write(memoryFile, merged.values)
        return restorable.size
    }

    private fun key(line: String): String? {
        val i = line.indexOf(':')
        // Lines without a colon, or starting with one, get no key and are never restored or
        // remembered.
        return if (i <= 0) null else line.substring(0, i)
    }
}
