package com.talsanix.core.content

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Editor for Minecraft's `options.txt`.
 *
 * The file is a `key:value` pair per line. Only the lines whose key changed
 * are replaced; every other line keeps its content and position.
 */
object GameOptions {

    /** Parses the current options into a key→raw-value map. Missing file → empty. */
    fun read(file: Path): Map<String, String> {
        // A missing file reads as empty rather than failing.
        if (!Files.isRegularFile(file)) return emptyMap()
        return Files.readAllLines(file).mapNotNull { line ->
            val i = line.indexOf(':')
            // Skips colon-less lines and empty keys; later colons stay in the value, e.g. "a:b:c"
            // gives a = "b:c".
            if (i <= 0) null else line.substring(0, i) to line.substring(i + 1)
        }.toMap()
    }

    /**
     * Writes [changes] into the file in place. Keys already present are updated;
     * keys not present are appended. Returns false if the file doesn't exist.
     */
    fun update(file: Path, changes: Map<String, String>): Boolean {
        if (!Files.isRegularFile(file)) return false
        val remaining = changes.toMutableMap()
        val lines = Files.readAllLines(file).map { line ->
            val key = line.substringBefore(':', "")
            // remove() means only the first line with a key is replaced; leftovers get appended.
            val newVal = remaining.remove(key)
            if (newVal != null) "$key:$newVal" else line
        }
        // Any keys that weren't already in the file get appended at the end.
        val appended = remaining.map { (k, v) -> "$k:$v" }
        val out = lines + appended
        // The temp file sits beside the target so the atomic move stays on one filesystem.
        val tmp = file.resolveSibling(file.fileName.toString() + ".fireout")
        Files.write(tmp, out)
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        return true
    }
}
