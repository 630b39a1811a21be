package com.talsanix.core.service

import com.talsanix.core.platform.HostPlatform
import com.talsanix.core.update.ReleaseFile
import com.talsanix.core.update.ReleaseManifest
import com.talsanix.core.update.ReleaseManifests
import com.talsanix.core.update.Sha256
import com.talsanix.core.update.Versions
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.concurrent.CancellationException

/**
 * Downloads, verifies and stages a launcher update.
 *
 * Downloads are resumable, checked against their published SHA-256 and retried. On Windows the staged files must
 * also be signed by the release's Authenticode publisher when the manifest names one, checked through
 * [AuthenticodeCheck]; a signature that fails or names another publisher blocks installation.
 */
class LauncherUpdater(
    private val http: RangeFetcher,
    private val stagingRoot: Path,
    private val authenticode: AuthenticodeCheck? = null,
    private val log: (String) -> Unit = {},
    private val platform: HostPlatform = HostPlatform.current,
    private val macHandOff: MacUpdateHandOff = MacUpdateHandOff.SYSTEM,
) {
    /** Fetch and verify the manifest at [manifestUrl] without downloading binaries. */
    fun check(manifestUrl: String, publicKeyBase64: String, channel: String, currentVersion: String): UpdateCheck {
        // A non-HTTPS address throws IllegalArgumentException before any request.
        require(manifestUrl.startsWith("https://")) { "Update address must use HTTPS" }
        val json = http.open(manifestUrl, 0L).use { response ->
            if (response.status != HTTP_OK) throw IOException("Update server answered HTTP ${response.status}")
            // One byte past the cap is enough to prove the document is too large.
            response.body.readNBytes(MAX_MANIFEST_BYTES + 1).also {
                if (it.size > MAX_MANIFEST_BYTES) throw IOException("Update information is too large")
            }.toString(Charsets.UTF_8)
        }
        val manifest = ReleaseManifests.parseAndVerify(
            text = json,
            publicKeyBase64 = publicKeyBase64,
            expectedChannel = channel,
            platform = platform,
        )
        // Only a strictly newer version counts; an equal or older one is no update.
        val updateAvailable = Versions.compare(manifest.version, currentVersion) > 0
        // Mandatory only when an update exists and the running version is below the minimum:
        // current 1.2, minimum 1.3, manifest 1.5 makes it mandatory.
        val mandatory = updateAvailable && Versions.compare(currentVersion, manifest.minimumSupportedVersion) < 0
        return UpdateCheck(manifest, updateAvailable, mandatory)
    }

    fun download(
        m: ReleaseManifest,
        onProgress: (done: Long, total: Long) -> Unit,
        cancelled: () -> Boolean = { false },
    ): StagedUpdate {
        // One directory per version, so releases never mix and cleanStaging can keep just one.
        val dir = Files.createDirectories(stagingRoot.resolve(m.version))
        // The setup executable is only fetched on Windows.
        val windowsSetup = m.setup.takeIf { platform.isWindows() }
        val total = totalBytes(m)
        var done = 0L

        // Space is checked before any byte is fetched.
        checkSpace(dir, total)

        val setup = windowsSetup?.let { dir.resolve("Fireout-Setup.exe") }
        if (windowsSetup != null && setup != null) {
            fetchVerified(windowsSetup, setup, cancelled) { onProgress(done + it, total) }
            done += windowsSetup.size
        }

        // Parts are fetched in order and named with a three-digit index, e.g. .part000, .part001.
        val parts = m.`package`.parts.mapIndexed { index, part ->
            val target = dir.resolve("${m.`package`.name}.part%03d".format(index))
            // Progress for this part is offset by the bytes of every earlier file.
            val base = done
            fetchVerified(part, target, cancelled) { onProgress(base + it, total) }
            done += part.size
            target
        }
        val msi = joinParts(dir, m, parts)
        // Once the package verifies, the parts are no longer needed.
        parts.forEach(Files::deleteIfExists)

        // Refuse anything that isn't correctly signed by the published publisher, before any install runs.
        if (platform.isWindows()) checkSignatures(m, listOfNotNull(setup, msi))
        log("Update ${m.version} downloaded and verified in $dir")
        return StagedUpdate(m.version, setup, msi)
    }

    /** Bytes this platform downloads: the setup (Windows only) plus the package. */
    fun totalBytes(m: ReleaseManifest): Long =
        (m.setup.takeIf { platform.isWindows() }?.size ?: 0L) + m.`package`.size

    /**
     * Fail early and legibly instead of dying with "no space left" halfway through. Room is needed for the
     * downloaded parts and the joined package, plus a margin.
     */
    private fun checkSpace(dir: Path, total: Long) {
        // If free space cannot be read, the check always passes.
        val usable = runCatching { Files.getFileStore(dir).usableSpace }.getOrDefault(Long.MAX_VALUE)
        // Parts and the joined package coexist on disk, hence twice the total: a 500 MB download
        // needs 1200 MB free.
        val needed = total * 2 + SPACE_MARGIN
        if (usable < needed) {
            fail("Not enough disk space for the update: ${mb(needed)} needed, ${mb(usable)} free")
        }
    }

    /** Stitch verified parts into the package and check the joined file, reusing a verified one. */
    private fun joinParts(dir: Path, manifest: ReleaseManifest, parts: List<Path>): Path {
        val target = manifest.`package`
        val msi = dir.resolve(target.name)
        // Size is compared first, so the hash is only computed for a file of the right length.
        if (Files.isRegularFile(msi) && Files.size(msi) == target.size &&
            Sha256.of(msi).equals(target.sha256, ignoreCase = true)
        ) return msi // Resumed run: an earlier join already verified.

        // Join next to the destination and move it into place atomically, so an interruption never leaves a
        // truncated package under the final name.
        val joining = dir.resolve("${target.name}.joining")
        Files.newOutputStream(joining).use { out ->
            parts.forEach { part -> Files.newInputStream(part).use { it.transferTo(out) } }
        }
        if (Files.size(joining) != target.size || !Sha256.of(joining).equals(target.sha256, ignoreCase = true)) {
            Files.deleteIfExists(joining)
            fail("The downloaded package didn't match its published checksum, so it wasn't used")
        }
        // ATOMIC_MOVE within the same directory keeps a reader from ever seeing a half-written
        // package.
        Files.move(joining, msi, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        return msi
    }

    /** Fails unless every file is signed by the manifest's Authenticode publisher. */
    private fun checkSignatures(manifest: ReleaseManifest, files: List<Path>) {
        val publisher = manifest.authenticodePublisher ?: return // No signature required for this release.
        // On Windows, a release naming a publisher fails when no checker was supplied.
        val check = authenticode ?: fail("This release must be signed by $publisher, but signatures can't be checked here")
        // The first file with a problem stops the check.
        files.forEach { file -> check.problem(file, publisher)?.let { fail("${file.fileName}: $it") } }
    }

    /**
     * Start installing [staged]. On Windows the setup executable runs with -waitpid so it waits for the launcher
     * process [launcherPid] to exit. Elsewhere the staged package is handed to [MacUpdateHandOff].
     */
    fun startInstall(staged: StagedUpdate, launcherPid: Long, logFile: Path): Process {
        if (!platform.isWindows()) {
            // Off Windows, the staged msi path holds the package that is handed off.
            check(Files.isRegularFile(staged.msi)) { "The staged update is incomplete" }
            log("Opening ${staged.msi} so Fireout Client ${staged.version} can be dragged to Applications")
            return macHandOff.open(staged.msi)
        }
        // Windows needs both the setup executable and the package.
        val setup = checkNotNull(staged.setup) { "The staged update is incomplete" }
        check(Files.isRegularFile(setup) && Files.isRegularFile(staged.msi)) { "The staged update is incomplete" }
        // The setup writes its log here, so the directory must exist first.
        Files.createDirectories(logFile.parent)
        log("Starting $setup to install ${staged.version}")
        // -waitpid makes the setup wait until this launcher has exited.
        return ProcessBuilder(
            setup.toString(),
            "/passive", "-launch",
            "-waitpid=$launcherPid",
            "/log", logFile.toString(),
        ).directory(setup.parent.toFile()).start()
    }

    /** Remove staged downloads for all releases except [keep]. */
    fun cleanStaging(keep: String?) {
        // A null keep removes every staged release.
        if (!Files.isDirectory(stagingRoot)) return
        Files.list(stagingRoot).use { entries ->
            entries.filter { Files.isDirectory(it) && it.fileName.toString() != keep }
                .forEach { dir -> runCatching { dir.toFile().deleteRecursively() } }
        }
    }

    private fun fetchVerified(
        file: ReleaseFile,
        target: Path,
        isCancelled: () -> Boolean,
        onBytes: (Long) -> Unit,
    ) {
        // A target already at the published size and hash is not fetched again, and its full size
        // is reported as progress.
        if (Files.isRegularFile(target) && Files.size(target) == file.size &&
            Sha256.of(target).equals(file.sha256, ignoreCase = true)
        ) {
            onBytes(file.size)
            return
        }
        val partial = target.resolveSibling(target.fileName.toString() + ".download")
        var lastFailure: IOException? = null
        for (attempt in 1..ATTEMPTS) {
            if (isCancelled()) throw CancellationException("Update download cancelled")
            val error = runCatching { fetch(file, partial, isCancelled, onBytes) }.exceptionOrNull()
            // Cancellation is rethrown at once rather than counted as a failed attempt, and the
            // partial file is kept.
            if (error is CancellationException) throw error
            // copy has already enforced the exact size, so only the hash remains to check.
            if (error == null && Sha256.of(partial).equals(file.sha256, ignoreCase = true)) {
                Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                return
            }
            // Drop a transfer that ended with a wrong hash: better a full retry than resuming bad bytes.
            if (error == null) Files.deleteIfExists(partial)
            // Any non-IO error is wrapped, so lastFailure always holds an IOException.
            val failure = error as? IOException ?: IOException("${target.fileName} didn't match its checksum", error)
            lastFailure = failure
            log("Download of ${target.fileName} failed (attempt $attempt of $ATTEMPTS): ${failure.message}")
            // Delay grows linearly, 1.5 s, 3 s, then 4.5 s, with no wait after the last attempt.
            if (attempt < ATTEMPTS) Thread.sleep(RETRY_DELAY_MS * attempt)
        }
        fail("The update download kept failing: ${lastFailure?.message}. Finished parts are kept for the next try.")
    }

    private fun fetch(file: ReleaseFile, partial: Path, isCancelled: () -> Boolean, onBytes: (Long) -> Unit) {
        // Resume only from a partial file shorter than published; a file already at or past full
        // size starts over.
        val resumeFrom = if (Files.isRegularFile(partial) && Files.size(partial) < file.size) Files.size(partial) else 0L
        if (resumeFrom == 0L) Files.deleteIfExists(partial)
        http.open(file.url, resumeFrom).use { response ->
            val offset = resumeOffset(response, resumeFrom, partial)
            // Append when resuming; otherwise newOutputStream's defaults create or truncate the
            // file.
            val output = if (offset > 0) {
                Files.newOutputStream(partial, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
            } else {
                Files.newOutputStream(partial)
            }
            output.use { copy(response.body, it, offset, file.size, partial, isCancelled, onBytes) }
        }
    }

    /**
     * Offset at which [response] continues [partial]: [have] for a partial answer starting exactly there, 0 for a
     * full answer. A partial answer for any other range discards [partial] and fails the attempt.
     */
    private fun resumeOffset(response: RangeResponse, have: Long, partial: Path): Long {
        // A resume is accepted only when the server returns 206 with a Content-Range beginning
        // "bytes <have>-".
        if (response.status == HTTP_PARTIAL && have > 0 && response.contentRange?.startsWith("bytes $have-") == true) {
            log("Resuming ${partial.fileName} at $have bytes")
            return have
        }
        // Reached by a 206 for any other range, or a 206 to a request made from offset 0.
        if (response.status == HTTP_PARTIAL) {
            Files.deleteIfExists(partial)
            fail("The server answered a different range; starting that file again")
        }
        if (response.status != HTTP_OK) fail("Server answered HTTP ${response.status}")
        return 0L
    }

    private fun copy(
        input: InputStream,
        out: OutputStream,
        from: Long,
        size: Long,
        partial: Path,
        isCancelled: () -> Boolean,
        onBytes: (Long) -> Unit,
    ) {
        val buffer = ByteArray(BUFFER)
        // Counting starts at the resume offset, so progress and the size checks below cover the
        // whole file, not just this response.
        var done = from
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // Checked only between reads, so a read that blocks is not interrupted by
            // cancellation.
            if (isCancelled()) throw CancellationException("Update download cancelled")
            out.write(buffer, 0, read)
            done += read
            // A server sending more than was published is misbehaving.
            if (done > size) fail("${partial.fileName} is larger than published")
            onBytes(done)
        }
        // A short (even empty) body must fail the attempt rather than surface as a checksum mismatch.
        if (done != size) fail("${partial.fileName} ended early ($done of $size bytes)")
    }

    // Every failure is an IOException, so fetchVerified's retry loop handles them alike.
    private fun fail(message: String): Nothing = throw IOException(message)

    // Integer division rounds down to whole megabytes.
    private fun mb(bytes: Long): String = "${bytes / MB} MB"

    companion object {
        const val HTTP_OK = 200
        const val HTTP_PARTIAL = 206
        const val ATTEMPTS = 4
        const val RETRY_DELAY_MS = 1500L
        const val BUFFER = 64 * 1024
        /** Caps how much of the manifest response is read, so a hostile server cannot exhaust memory. */
        const val MAX_MANIFEST_BYTES = 256 * 1024
        const val MB = 1024L * 1024
        /** Extra free space required on top of the download. */
        const val SPACE_MARGIN = 200 * MB
    }
}
