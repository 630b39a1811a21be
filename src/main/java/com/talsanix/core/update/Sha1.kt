/*
 * Hashes files by streaming them through a JDK MessageDigest. Sha1 and Sha256 share the digest
 * helper and differ only in the algorithm name.
 */
package com.talsanix.core.update

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/** SHA-1 of a file, as the lowercase hex the game's metadata and Modrinth publish. */
object Sha1 {
    fun of(file: Path): String = digest("SHA-1", file)
}

/** Streams [file] through the [algorithm] digest and returns it as lowercase hex. */
internal fun digest(algorithm: String, file: Path): String {
    val md = MessageDigest.getInstance(algorithm)
    Files.newInputStream(file).use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            md.update(buffer, 0, n)
        }
    }
    // Each byte is printed as two lowercase hex digits, so SHA-1 gives 40 characters and SHA-256
    // gives 64.
    return md.digest().joinToString("") { "%02x".format(it) }
}
