package com.talsanix.core.modpacks

import com.talsanix.core.install.Downloader
import com.talsanix.core.update.Sha256
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.Comparator
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile
import kotlinx.serialization.json.Json

/**
 * Installs and updates gameplay profiles on disk.
 *
 *  - **correct**: every file is verified against the release manifest's SHA-256, and parts are
 *    checked as they download;
 *  - **all-or-nothing**: files are staged in a scratch area and committed as one unit;
 *  - **rollback**: the outgoing files are kept in a backup until the commit finishes, so a
 *    failed update restores them.
 *
 * Blocking (network + disk) -- call [prepare] off the main thread.
 */
class ModpackInstaller(
    private val releases: ModpackReleases,
    private val downloader: Downloader,
    private val instancesRoot: Path,
    private val log: (String) -> Unit = {},
    private val usableSpace: (Path) -> Long = { it.toFile().usableSpace },
) {
    private val json = Json { ignoreUnknownKeys = true }

    fun instanceDir(profile: OptimisationProfile): Path = instancesRoot.resolve(profile.instanceId)

    fun installed(profile: OptimisationProfile): InstalledModpack? {
        val stateFile = instanceDir(profile).resolve(STATE_FILE)
        if (!stateFile.isRegularFile()) return null
        return runCatching {
            // An unreadable or malformed state file counts as not installed.
            json.decodeFromString<InstalledModpack>(Files.readString(stateFile))
        }.getOrNull()
    }

    /**
     * Do the installed files exist with the sizes the manifest promised? A cheap startup
     * check; size catches truncation and most corruption. Full hashing happens during install,
     * where a mismatching file is downloaded again.
     */
    fun looksIntact(profile: OptimisationProfile): Boolean {
        val state = installed(profile) ?: return false
        val dir = instanceDir(profile)
        return state.files.all { quickOk(dir.resolve(it.path), it.size) }
    }

    /**
     * Bring [profile] to its latest published release, installing or updating as needed.
     *
     * Throws [ModpackException.NotDownloadedOffline] when there is no installed copy and the
     * network is down, [ModpackException.NotPublished] when no release exists yet, and
     * [ModpackException.Incompatible] when the release targets a loader we don't support --
     * except in the offline case, where an already-installed profile keeps working untouched.
     */
    fun prepare(
        profile: OptimisationProfile,
        onProgress: (ModpackProgress) -> Unit = {},
    ): PreparedProfile {
        onProgress(ModpackProgress(ModpackStage.CHECKING))
        val dir = instanceDir(profile)
        val local = installed(profile)

        onProgress(ModpackProgress(ModpackStage.UPDATES))
        // Only IOException falls back to the installed copy; other failures propagate.
        val release = try {
            releases.active(profile)
        } catch (e: IOException) {
            // Don't touch an intact installed copy just because this couldn't check for news.
            if (local != null && looksIntact(profile)) {
                log("${profile.displayName}: couldn't check for updates (${e.message}); using installed ${local.version}")
                return PreparedProfile(
                    profile, dir, local.version, local.minecraft, local.loaderVersion,
                    changed = false, offline = true,
                )
            }
            throw ModpackException.NotDownloadedOffline(profile, e)
        }

        if (release == null) {
            if (local != null && looksIntact(profile)) {
                return PreparedProfile(
                    profile, dir, local.version, local.minecraft, local.loaderVersion,
                    changed = false, offline = false,
                )
            }
            throw ModpackException.NotPublished(profile)
        }

        // A matching manifest hash means the same release is installed, so nothing is downloaded.
        if (local != null && local.manifestSha256 == release.sha256 && looksIntact(profile)) {
            return PreparedProfile(
                profile, dir, local.version, local.minecraft, local.loaderVersion,
                changed = false, offline = false,
            )
        }

        // This is checked only after the up-to-date return, so an installed copy of the current
        // release is never rejected here.
        if (release.loader != "fabric") {
            throw ModpackException.Incompatible("${profile.displayName} needs ${release.loader}, which isn't supported.")
        }
        val manifest = fetchManifest(release)
        install(profile, release, manifest, local, onProgress)
        log("${profile.displayName} ${release.version} installed")
        return PreparedProfile(
            profile, dir, release.version, release.minecraftVersion, release.loaderVersion,
            changed = true, offline = false,
        )
    }

    private fun fetchManifest(release: ProfileRelease): ModpackManifest {
        val temp = Files.createTempFile("fireout-manifest", ".json")
        try {
            downloader.download(releases.manifestUrl(release), temp)
            // The hash is checked before parsing, so unverified bytes are never parsed.
            if (!Sha256.of(temp).equals(release.sha256, ignoreCase = true)) {
                throw ModpackException.Integrity("The ${release.displayName} release list")
            }
            val manifest = releases.parseManifest(Files.readAllBytes(temp))
            // A manifest with a valid hash must still describe this exact release, slug, version,
            // loader and Minecraft version.
            if (
                manifest.slug != release.slug ||
                manifest.version != release.version ||
                manifest.loaderVersion != release.loaderVersion ||
                manifest.minecraft != release.minecraftVersion
            ) {
                throw ModpackException.Integrity("The ${release.displayName} release list")
            }
            return manifest
        } finally {
            // The temp file is removed on success and on failure alike.
            Files.deleteIfExists(temp)
        }
    }

    private fun install(
        profile: OptimisationProfile,
        release: ProfileRelease,
        manifest: ModpackManifest,
        local: InstalledModpack?,
        onProgress: (ModpackProgress) -> Unit,
    ) {
        val dir = instanceDir(profile)
        // Validate every path before touching the disk -- the manifest is itself untrusted input.
        manifest.files.forEach { safePath(dir, it.path) }

        onProgress(ModpackProgress(ModpackStage.VERIFYING))
        // Files already matching in size and hash are skipped. quickOk runs first, so wrong-size
        // files are never hashed.
        val needed = manifest.files.filterNot { fileOk(dir.resolve(it.path), it.size, it.sha256) }
        val totalBytes = needed.sumOf { it.size }

        // Refuse before downloading anything if there won't be room.
        val required = totalBytes + SPACE_MARGIN
        // The root is created first because File.usableSpace reports 0 for a path that doesn't
        // exist.
        Files.createDirectories(instancesRoot)
        val available = usableSpace(instancesRoot)
        if (available < required) {
            throw ModpackException.DiskSpace(required - available)
        }

        val staging = instancesRoot.resolve(STAGING).resolve(profile.slug)
        // This clears leftovers from an interrupted earlier run.
        deleteTree(staging)
        Files.createDirectories(staging)
        try {
            // The count runs across all files, so progress is cumulative against the bytes of
            // needed files only.
            var done = 0L
            // Stage each file under its own index, so files of the same content don't share one.
            val staged = needed.associateWith { file ->
                val target = staging.resolve("f-${needed.indexOf(file)}")
                download(release, file, target) { n ->
                    done += n
                    onProgress(ModpackProgress(ModpackStage.DOWNLOADING, done, totalBytes))
                }
                target
            }

            onProgress(ModpackProgress(ModpackStage.INSTALLING))
            val keep = manifest.files.map { it.path }.toSet()
            // These are paths the previous install had that the new manifest drops. The list is
            // empty on a fresh install.
            val removed = local?.files?.map { it.path }?.filterNot { it in keep }.orEmpty()
            val state = InstalledModpack(
                slug = profile.slug,
                version = release.version,
                manifestSha256 = release.sha256,
                minecraft = release.minecraftVersion,
                loaderVersion = release.loaderVersion,
                files = manifest.files.map { InstalledFile(it.path, it.size, it.sha256) },
            )
            commit(profile, staged.mapKeys { (file, _) -> file.path }, removed, state)
        } finally {
            deleteTree(staging)
        }
    }

    /** Download one file part by part, verifying each part and the assembled file. */
    private fun download(
        release: ProfileRelease,
        file: ManifestFile,
        target: Path,
        onBytes: (Long) -> Unit,
    ) {
        val whole = MessageDigest.getInstance("SHA-256")
        Files.newOutputStream(target, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING).use { out ->
            for (part in file.parts) {
                // One scratch path is reused for every part. The finally block deletes it after
                // each part, so a failed part never leaves a half-written file beside the target.
                val partFile = target.resolveSibling("${target.fileName}.part")
                try {
                    downloader.download(releases.objectUrl(release, part.objectName), partFile, onBytes)
                    val bytes = Files.readAllBytes(partFile)
                    // A part must match both its declared size and its hash. The manifest hash is
                    // lowercased because sha256() always yields lowercase hex.
                    if (bytes.size.toLong() != part.size || sha256(bytes) != part.sha256.lowercase()) {
                        throw ModpackException.Integrity(file.path.substringAfterLast('/'))
                    }
                    whole.update(bytes)
                    out.write(bytes)
                } finally {
                    Files.deleteIfExists(partFile)
                }
            }
        }
        val assembled = whole.digest().joinToString("") { "%02x".format(it) }
        // This checks the whole file against the manifest, on top of the per-part checks. The
        // digest covers exactly the bytes written, so a missing or extra part fails here.
        if (Files.size(target) != file.size || assembled != file.sha256.lowercase()) {
            throw ModpackException.Integrity(file.path.substringAfterLast('/'))
        }
    }

    /**
     * Move staged files into the instance, remembering enough to undo: originals of replaced
     * and removed paths are moved to a backup first, then the state file is written last
     * (itself via temp + atomic rename). If anything throws, the backup is moved back.
     */
    private fun commit(
        profile: OptimisationProfile,
        staged: Map<String, Path>,
        removed: List<String>,
        state: InstalledModpack,
    ) {
        val dir = instanceDir(profile)
        val backup = instancesRoot.resolve(BACKUP).resolve(profile.slug)
        // This clears a stale backup so it can't be mixed into this rollback.
        deleteTree(backup)

        // (original path, where its backup copy lives) -- restored in reverse order on failure.
        val moved = mutableListOf<Pair<Path, Path>>()
        // Paths we have placed new content at -- unwound on failure.
        val promoted = mutableListOf<Path>()
        try {
            // Back up only what this update will replace or remove; rollback deletes the
            // placed files and restores these backups.
            for (relative in staged.keys + removed) {
                val original = safePath(dir, relative)
                if (original.exists()) {
                    val saved = backup.resolve(relative)
                    saved.parent.createDirectories()
                    Files.move(original, saved, StandardCopyOption.REPLACE_EXISTING)
                    moved += original to saved
                }
            }

            for ((relative, file) in staged) {
                val destination = safePath(dir, relative)
                destination.parent.createDirectories()
                Files.move(file, destination, StandardCopyOption.REPLACE_EXISTING)
                promoted.add(destination)
            }

            // The state file is written last. If anything before it throws, the old state file is
            // untouched and still describes the restored files.
            writeState(dir, state)
        } catch (e: Exception) {
            // Placed files are deleted first, then backups are moved back newest-first, so each
            // original lands on an empty path. runCatching keeps one failed step from stopping the
            // rest of the unwind.
            promoted.forEach { runCatching { it.deleteIfExists() } }
            for ((original, saved) in moved.asReversed()) {
                runCatching { Files.move(saved, original, StandardCopyOption.REPLACE_EXISTING) }
            }
            throw ModpackException.InstallFailed(e)
        } finally {
            // The backup is removed whether the commit succeeded or was rolled back.
            deleteTree(backup)
        }
    }

    private fun writeState(dir: Path, state: InstalledModpack) {
        dir.createDirectories()
        val temp = dir.resolve("$STATE_FILE.tmp")
        Files.writeString(temp, json.encodeToString(state))
        val final = dir.resolve(STATE_FILE)
        // The state is written to a temp file and renamed atomically, so installed() never reads
        // partial JSON.
        Files.move(temp, final, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun safePath(dir: Path, relative: String): Path {
        val resolved = dir.resolve(relative).normalize()
        // Path.startsWith compares whole components, so "../" escapes and absolute paths fail.
        // Backslashes are refused so a path can't resolve differently between platforms.
        if (!resolved.startsWith(dir.normalize()) || '\\' in relative) {
            throw ModpackException.Integrity("A file path in the release")
        }
        return resolved
    }

    private fun quickOk(file: Path, size: Long): Boolean = file.isRegularFile() && Files.size(file) == size

    private fun fileOk(file: Path, size: Long, sha256: String): Boolean =
        quickOk(file, size) && Sha256.of(file).equals(sha256, ignoreCase = true)

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun deleteTree(path: Path) {
        if (!path.exists()) return
        // walk().use{} keeps the directory stream from leaking open handles.
        Files.walk(path).use { paths ->
            paths.sorted(Comparator.reverseOrder()).forEach { runCatching { it.deleteIfExists() } }
        }
    }

    companion object {
        const val STATE_FILE = ".fireout-modpack.json"
        private const val STAGING = ".fireout-staging"
        private const val BACKUP = ".fireout-backup"

        /** Slack kept free on top of the bytes we write -- the install can't risk filling the disk. */
        private const val SPACE_MARGIN = 64L * 1024 * 1024
    }
}
