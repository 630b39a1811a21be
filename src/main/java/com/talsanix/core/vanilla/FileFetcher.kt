/*
 * Places files in three steps. needs decides whether a target must be fetched, fetch tries each
 * seed copy and then the download, and mismatch checks the result against the expected size and
 * SHA-1. Every candidate lands first in a .part file beside the target. It is moved over the
 * target only after it matches, and the part file is always deleted afterwards. When only a .sha1
 * url is given, the expected SHA-1 is downloaded again on each check.
 */
package com.talsanix.core.vanilla

import com.talsanix.core.install.Downloader
import com.talsanix.core.update.Sha1
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Puts [FileTask] files in place. A file is copied from one of the [seeds] (existing installs,
 * looked up by the task's seed-relative path) when that copy matches; otherwise it is downloaded
 * beside its target and moved in only once its size and SHA-1 check out. A file that doesn't
 * match is a checksum failure ([DownloadException]).
 */
class FileFetcher(
    private val downloader: Downloader,
    private val seeds: List<Path> = emptyList(),
    private val log: (String) -> Unit = {},
) {
    /** Puts [task]'s file at its target, replacing what is there. */
    fun fetch(task: FileTask) = fetch(task) {}

    /**
     * Whether [task] has to be fetched: its target is missing or has the wrong size, or, with
     * [verifyHashes], its SHA-1 differs. A SHA-1 that can't be learnt doesn't count against it.
     */
    fun needs(task: FileTask, verifyHashes: Boolean): Boolean {
        val target = task.target
        if (!Files.isRegularFile(target)) return true
        // A size of 0 or less means unknown and skips the size check.
        if (task.size > 0 && Files.size(target) != task.size) return true
        if (!verifyHashes) return false
        val expected = runCatching { expectedSha1(task) }
            .onFailure { log("Couldn't check ${target.fileName}: ${it.message}") }
            .getOrNull() ?: return false
        return !Sha1.of(target).equals(expected, ignoreCase = true)
    }

    /** Fetches each task that [needs] it (SHA-1 checked too), passing [onProgress] the bytes done of the total. */
    fun fetchAll(tasks: List<FileTask>, onProgress: (done: Long, total: Long) -> Unit = { _, _ -> }) {
        val pending = tasks.filter { needs(it, verifyHashes = true) }
        // Unknown sizes count as 0 in the total. The maxOf calls below raise the reported total
        // whenever done passes it, so progress never shows more than the whole.
        val total = pending.sumOf { it.size.coerceAtLeast(0) }
        var done = 0L
        onProgress(0, total)
        for (task in pending) {
            // The downloader reports the bytes each read adds, as ModpackInstaller counts them.
            var fileBytes = 0L
            fetch(task) { fileBytes += it; onProgress(done + fileBytes, maxOf(total, done + fileBytes)) }
            // done advances by the file's real size on disk, not by the byte count reported, so
            // the next file starts from what was actually written.
            done += Files.size(task.target)
            onProgress(done, maxOf(total, done))
        }
    }

    private fun fetch(task: FileTask, onBytes: (Long) -> Unit) {
        val target = task.target
        target.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        // The expected hash is learnt before any copy or download, so a failing .sha1 url aborts
        // the fetch with a DownloadException.
        val expected = expectedSha1(task)
        val part = target.resolveSibling("${target.fileName}.part")
        try {
            for (seed in seeds) {
                // A task without a seed-relative path skips all seeds and goes straight to
                // downloading.
                val copy = seed.resolve(task.seedRelative ?: break)
                if (!Files.isRegularFile(copy)) continue
                Files.copy(copy, part, StandardCopyOption.REPLACE_EXISTING)
                // A seed copy that doesn't match stays in the part file, where the next seed or
                // the download overwrites it.
                if (mismatch(task, part, expected) == null) {
                    Files.move(part, target, StandardCopyOption.REPLACE_EXISTING)
                    log("Copied ${target.fileName} from $seed")
                    return
                }
            }
            download(task.url, part, onBytes)
            mismatch(task, part, expected)?.let {
                // A download that fails its check throws here. The finally block then removes the
                // part file, so the target keeps whatever it held before.
                throw DownloadException("${target.fileName} failed its checksum: $it (${task.url})")
            }
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            Files.deleteIfExists(part)
        }
    }

    /** The task's SHA-1, or the one published at its `.sha1` URL, or null when neither is given. */
    private fun expectedSha1(task: FileTask): String? = task.sha1 ?: task.sha1Url?.let { url ->
        val file = Files.createTempFile("sha1", ".txt")
        try {
            download(url, file) {}
            // Only the text before the first space is kept, lowercased, which accepts both bare
            // hashes and lines that put a file name after the hash.
            Files.readString(file).trim().substringBefore(' ').lowercase()
        } finally {
            Files.deleteIfExists(file)
        }
    }

    private fun download(url: String, file: Path, onBytes: (Long) -> Unit) {
        try {
            downloader.download(url, file, onBytes)
        } catch (e: IOException) {
            throw DownloadException("Couldn't download $url: ${e.message}", e)
        }
        // A downloader that returns without creating the file is also treated as a failure.
        if (!Files.isRegularFile(file)) throw DownloadException("Nothing was downloaded from $url")
    }

    /** Why [file] doesn't match [task] (its size when known, then [expected]), or null. */
    private fun mismatch(task: FileTask, file: Path, expected: String?): String? {
        val size = Files.size(file)
        if (task.size > 0 && size != task.size) return "expected ${task.size} bytes, got $size"
        // Without an expected hash only the size is checked; the SHA-1 is computed only when there
        // is something to compare it with.
        val actual = expected?.let { Sha1.of(file) }
        return if (actual != null && !actual.equals(expected, ignoreCase = true)) "expected SHA-1 $expected, got $actual" else null
    }
}
