/*
 * Uses the same streaming digest helper as Sha1.
 */
package com.talsanix.core.update

import java.nio.file.Path

/** SHA-256 of a file, as lowercase hex. */
object Sha256 {
    fun of(file: Path): String = digest("SHA-256", file)
}
