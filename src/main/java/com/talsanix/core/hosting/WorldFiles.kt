package com.talsanix.core.hosting

import com.talsanix.core.nbt.Nbt
import java.io.IOException
import java.io.OutputStream
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.Comparator
import java.util.zip.ZipInputStream

/**
 * File helpers for hosting: listing and fingerprinting world files, checking the session lock,
 * verifying backups, and copying or moving worlds through a partial directory that only becomes
 * the target once the copy has been verified.
 */
object WorldFiles {
    private const val LOCK = "session.lock"
    private const val PARTIAL = ".fireout-partial"

    /** Relative path -> size for every regular file, lock file excluded. */
    fun tree(dir: Path): Map<String, Long> =
        Files.walk(dir).use { it.filter { p -> Files.isRegularFile(p) && p.fileName.toString() != LOCK }.toList() }
            .associate { dir.relativize(it).toString().replace('\\', '/') to Files.size(it) }

    /** SHA-256 over the sorted file names, sizes and modification times. */
    fun fingerprint(dir: Path): String {
        val md = MessageDigest.getInstance("SHA-256")
        tree(dir).toSortedMap().forEach { (rel, size) ->
            md.update("$rel|$size|${Files.getLastModifiedTime(dir.resolve(rel)).toMillis()}\n".toByteArray())
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** True when the world's session.lock exists and its lock can't be taken right now. */
    fun inUse(world: Path): Boolean {
        val lock = world.resolve(LOCK)
        if (!Files.isRegularFile(lock)) return false
        return try {
            FileChannel.open(lock, StandardOpenOption.WRITE).use { ch ->
                val held = ch.tryLock() ?: return true
                held.release(); false
            }
        } catch (e: OverlappingFileLockException) {
            true
        } catch (e: IOException) {
            true // an unopenable lock file is treated as in use
        }
    }

    /** Plausibly a real save: level.dat opens as NBT with content. */
    fun levelReadable(world: Path): Boolean = runCatching {
        Nbt.read(world.resolve("level.dat")).isNotEmpty()
    }.getOrDefault(false)

    /** Checks that the non-directory entries of [zip], keyed by their path after the first
     *  segment, have exactly the byte counts in [expected].
     *  Throws IllegalStateException when they don't. */
    fun verifyZip(zip: Path, expected: Map<String, Long>) {
        val found = mutableMapOf<String, Long>()
        ZipInputStream(Files.newInputStream(zip)).use { zin ->
            generateSequence { zin.nextEntry }.filterNot { it.isDirectory }
                .forEach { found[it.name.substringAfter('/')] = zin.transferTo(OutputStream.nullOutputStream()) }
        }
        check(found == expected) {
            "The backup of this world doesn't match the world, so hosting was stopped before anything changed."
        }
    }

    /** Copies [from] to not-yet-existing [to] through a partial directory, and verifies the
     * result by comparing the two file trees. Only then does it become [to]. */
    fun copyVerified(from: Path, to: Path, onProgress: (Float) -> Unit = {}) {
        require(!Files.exists(to)) { "$to already exists" }
        val partial = partialOf(to)
        // Clears a partial directory left by an interrupted earlier copy.
        deleteTree(partial)
        Files.createDirectories(partial)
        // At least 1 so an empty world doesn't divide by zero. With 300 bytes in all, a first
        // 100-byte file reports 0.33.
        val total = tree(from).values.sum().coerceAtLeast(1)
        var done = 0L
        Files.walk(from).use { it.forEach { src ->
            if (src.fileName.toString() == LOCK) return@forEach
            val dst = partial.resolve(from.relativize(src).toString())
            if (Files.isDirectory(src)) Files.createDirectories(dst)
            else {
                // With modification times copied, fingerprint of the result equals fingerprint of
                // the source.
                Files.copy(src, dst, StandardCopyOption.COPY_ATTRIBUTES) // keeps timestamps
                done += Files.size(dst)
                onProgress(done.toFloat() / total)
            }
        }}
        // Only relative paths and sizes are compared, and session.lock is left out on both sides,
        // so a copied lock file could never fail this check.
        check(tree(partial) == tree(from)) { "Copying $from didn't produce an identical copy" }
        Files.move(partial, to, StandardCopyOption.ATOMIC_MOVE)
    }

    /** Atomic move when possible, falling back to a verified copy followed by deleting [from]. */
    fun move(from: Path, to: Path) {
        Files.createDirectories(to.parent)
        try {
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: AtomicMoveNotSupportedException) {
            // The source is deleted only after the copy has passed verification.
            copyVerified(from, to)
            deleteTree(from)
        }
    }

    /**
     * For "saves/World" this gives "saves/World.fireout-partial", in the same parent, so the final
     * move only renames.
     */
    fun partialOf(dir: Path): Path = dir.resolveSibling(dir.fileName.toString() + PARTIAL)
    fun clearPartial(dir: Path) = deleteTree(partialOf(dir))

    fun deleteTree(dir: Path) {
        if (!Files.exists(dir)) return
        // In reverse order a child path comes before its parent, so each directory is already
        // empty when it is deleted.
        Files.walk(dir).use { it.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists) }
    }
}
