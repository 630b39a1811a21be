package com.talsanix.core.content

import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile

// ===== Shared JAR / zip helpers =====

/**
 * Reads the bytes of the named entry from a jar (zip); null if it is missing or can't be read.
 *
 * If [path] is a directory, reads from its already extracted contents.
 */
fun readEntry(path: Path, name: String): ByteArray? = runCatching {
    if (Files.isDirectory(path)) {
        // Extracted form: an entry in the zip is the same relative path
        val p = path.resolve(name)
        if (Files.isRegularFile(p)) Files.readAllBytes(p) else null
    } else {
        ZipFile(path.toFile()).use { zip ->
            zip.getEntry(name)?.let { zip.getInputStream(it).readBytes() }
        }
    }
}.getOrNull()

/** Recursive copy (fails if a file already exists); returns [to]. */
internal fun copyDir(from: Path, to: Path): Path {
    // The walk yields each directory before its contents, so parents exist before copying.
    Files.walk(from).use { stream ->
        stream.forEach { src ->
            val dest = to.resolve(from.relativize(src).toString())
            if (Files.isDirectory(src)) Files.createDirectories(dest)
            else Files.copy(src, dest)
        }
    }
    return to
}
