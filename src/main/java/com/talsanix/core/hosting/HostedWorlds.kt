package com.talsanix.core.hosting

import com.talsanix.core.backup.BackupService
import com.talsanix.core.worlds.WorldService
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The on-disk half of world hosting. Each session is a directory under [root] holding a
 * session.json journal, the server and its hosted copy of the world.
 *
 * The original world is remembered by path, together with a fingerprint used to check that it
 * hasn't changed while it was hosted.
 */
class HostedWorlds(
    private val root: Path,
    private val backups: BackupService,
) {
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    fun sessionDir(id: String): Path = root.resolve(id)

    fun serverDir(id: String): Path = sessionDir(id).resolve("server")

    /** Where the hosted copy lives, under the server the user is hosting. */
    fun hostedWorld(id: String): Path = serverDir(id).resolve(ServerFiles.LEVEL_NAME)

    /** Where the original is parked while the hosted copy is in place. */
    fun previousWorld(id: String): Path = sessionDir(id).resolve("original-before-hosting")

    fun sessions(): List<HostSession> {
        // A missing root means there are no sessions, not an error.
        if (!Files.isDirectory(root)) return emptyList()
        return Files.list(root).use { dirs ->
            dirs.map { it.resolve(JOURNAL) }
                .filter { Files.isRegularFile(it) }
                .toList()
        }.mapNotNull { runCatching { json.decodeFromString<HostSession>(Files.readString(it)) }.getOrNull() }
            .sortedByDescending { it.createdAt }
    }

    /**
     * Every journal is read on each call. An unknown or unreadable id throws
     * IllegalStateException.
     */
    fun session(id: String): HostSession =
        sessions().firstOrNull { it.id == id }
            ?: error("No hosting session $id")

    /**
     * Backs up the original world, verifies the backup against the world's files, and copies the
     * world into a new session. The copy is checked against the fingerprint taken beforehand.
     */
    fun prepare(original: Path, onPhase: (HostPhase, Float?) -> Unit = { _, _ -> }): HostSession {
        val world = original.toAbsolutePath().normalize()
        require(Files.isRegularFile(world.resolve("level.dat"))) {
            "That folder isn't a Minecraft world (no level.dat)."
        }
        check(!WorldFiles.inUse(world)) { "This world is open in Minecraft. Close it, then host it." }
        // Compares against the absolute, normalized path, which is the form stored in original.
        check(sessions().none { it.state.active && it.original == world.toString() }) {
            "This world is already being hosted."
        }

        // If the world's name can't be read, the folder name is used instead.
        val name = runCatching { WorldService(world.parent).read(world).name }
            .getOrDefault(world.fileName.toString())
        val fingerprint = WorldFiles.fingerprint(world)

        onPhase(HostPhase.BACKUP, null)
        val backup = backups.backupWorld(world, name)

        onPhase(HostPhase.VERIFY_BACKUP, null)
        val backupPath = Path.of(backup.file)
        WorldFiles.verifyZip(backupPath, WorldFiles.tree(world))

        onPhase(HostPhase.COPY, 0f)
        // This is the first 12 characters of the UUID text. For example, "123e4567-e89b-..."
        // becomes "123e4567-e89", which still contains one hyphen.
        val id = UUID.randomUUID().toString().take(ID_LENGTH)
        try {
            WorldFiles.copyVerified(world, hostedWorld(id)) { onPhase(HostPhase.COPY, it) }
            // The fingerprint was taken before the backup, so a change made during the backup or
            // the copy is also caught here.
            check(WorldFiles.fingerprint(world) == fingerprint) {
                "The world changed while it was being copied. Try again."
            }
        } catch (e: Exception) {
            // Remove the half-written session before passing the failure on.
            WorldFiles.deleteTree(sessionDir(id))
            throw e
        }

        val now = System.currentTimeMillis()
        return save(
            HostSession(
                id = id,
                worldName = name,
                original = world.toString(),
                backupFile = backup.file,
                fingerprint = fingerprint,
                state = HostState.PREPARED,
                createdAt = now,
                updatedAt = now,
            )
        )
    }

    /**
     * Installs the server for a prepared session, syncs Fabric mods when a mods folder is given,
     * and writes the server properties and the accepted EULA.
     */
    fun prepareServer(
        id: String,
        installer: ServerInstaller,
        setup: ServerSetup,
        options: ServerOptions,
        eulaAccepted: Boolean,
        modsDir: Path? = null,
        onPhase: (HostPhase, Float?) -> Unit = { _, _ -> },
    ): InstalledServer {
        val session = session(id)

        // The setup may only change while the server isn't running.
        val mayRetune = session.state in setOf(HostState.PREPARED, HostState.STOPPED_CLEAN)
        check(mayRetune) { "Stop the server before changing its setup." }
        require(eulaAccepted) { "Agree to the Minecraft EULA to host a server." }

        val dir = serverDir(id)
        val installed = installer.install(dir, setup) { onPhase(HostPhase.DOWNLOAD_SERVER, it) }

        onPhase(HostPhase.MODS, null)
        // Mods are only classified and synced for Fabric servers. For other loaders, or when no
        // folder is given, the list is empty.
        val mods = if (setup.loader == ServerLoader.FABRIC && modsDir != null) {
            val plan = ServerMods.classify(modsDir, setup.minecraftVersion)
            ServerMods.sync(plan, dir.resolve("mods"))
            plan
        } else {
            emptyList()
        }

        ServerFiles.writeProperties(dir, options)
        // This only runs after the require above, so accepted = true reflects the caller's
        // agreement.
        ServerFiles.writeEula(dir, accepted = true)
        // The session is read again so that the save starts from the journal as it is now, not
        // from the copy taken before the install.
        save(session(id).copy(server = setup, port = options.port))
        return installed.copy(mods = mods)
    }

    /** Records that the server for this session has been started. */
    fun markRunning(id: String): HostSession =
        transition(id, HostState.RUNNING, from = setOf(HostState.PREPARED, HostState.STOPPED_CLEAN, HostState.STOPPED_UNCLEAN))

    /**
     * Only a running session can be stopped. The clean flag decides whether commit will accept it
     * later.
     */
    fun markStopped(id: String, clean: Boolean): HostSession =
        transition(id, if (clean) HostState.STOPPED_CLEAN else HostState.STOPPED_UNCLEAN, from = setOf(HostState.RUNNING))

    /**
     * Swaps the hosted copy over the original. Refuses unless the server shut down cleanly, the
     * hosted level.dat reads, no original has been parked yet, the original still exists, is not
     * open in Minecraft and its fingerprint is unchanged.
     */
    fun commit(id: String): CommitResult {
        val session = session(id)
        refusalReason(session)?.let { return CommitResult.Refused(it) }
        val original = Path.of(session.original)

        // The journal is saved before each move, so an interrupted commit can be finished by
        // recover(). MOVING_ORIGINAL means the original may or may not be parked yet;
        // MOVING_HOSTED means it is parked and the hosted copy may or may not be in place.
        save(session.copy(state = HostState.MOVING_ORIGINAL))
        WorldFiles.move(original, previousWorld(id))
        save(session(id).copy(state = HostState.MOVING_HOSTED))
        WorldFiles.move(hostedWorld(id), original)
        save(session(id).copy(state = HostState.COMMITTED))
        return CommitResult.Committed(world = original, previous = previousWorld(id))
    }

    /**
     * Saves the hosted copy next to the original under a new name instead of replacing anything.
     * The original is never touched.
     */
    fun saveAsNewWorld(id: String): Path {
        val session = session(id)
        check(session.state in setOf(HostState.STOPPED_CLEAN, HostState.STOPPED_UNCLEAN, HostState.PREPARED)) {
            "This hosting session can't be saved as a new world now (${session.state})."
        }
        val original = Path.of(session.original)
        // Candidates are "<name> (hosted)", then "<name> (hosted 3)", "(hosted 4)" and so on. A
        // name is skipped if either the folder or its partial path already exists.
        val copy = generateSequence(2) { n -> n + 1 }
            .map { n -> original.resolveSibling("${original.fileName} (hosted" + (if (n == 2) "" else " $n") + ")") }
            .first { !Files.exists(it) && !Files.exists(WorldFiles.partialOf(it)) }
        WorldFiles.copyVerified(hostedWorld(id), copy)
        // A new name, so the caller can see at a glance what this is.
        runCatching { WorldService(copy.parent).rename(copy, session.worldName + " (hosted)") }
        Files.deleteIfExists(copy.resolve("level.dat_ad_rename"))
        save(session.copy(state = HostState.SAVED_AS_COPY))
        return copy
    }

    /** Drops a session without touching either world. */
    fun discard(id: String) {
        val session = session(id)
        // Refused while the server runs or a move is in progress. The journal stays on disk with
        // state DISCARDED.
        check(session.state !in setOf(HostState.RUNNING, HostState.MOVING_ORIGINAL, HostState.MOVING_HOSTED)) {
            "Stop the server first."
        }
        save(session.copy(state = HostState.DISCARDED))
    }

    /**
     * Settles sessions left running without a live server or interrupted mid-move. Returns a
     * human-readable line for each session that was changed.
     */
    fun recover(isServerAlive: (String) -> Boolean): List<String> =
        sessions().mapNotNull { s ->
            when (s.state) {
                HostState.RUNNING ->
                    if (isServerAlive(s.id)) null
                    else {
                        // A session with no live server is marked as an unclean stop, which commit
                        // then refuses.
                        save(s.copy(state = HostState.STOPPED_UNCLEAN))
                        "${s.worldName}: the server stopped unexpectedly. Its copy was kept and the original world wasn't changed."
                    }
                HostState.MOVING_ORIGINAL -> resumeMovingOriginal(s)
                HostState.MOVING_HOSTED -> resumeMovingHosted(s)
                else -> null
            }
        }

    private fun refusalReason(session: HostSession): String? {
        val original = Path.of(session.original)
        val hosted = hostedWorld(session.id)
        return when {
            // The checks run in order, and the first failing one is the reason reported.
            session.state != HostState.STOPPED_CLEAN ->
                "The server didn't confirm a clean shutdown (${session.state}), so the original world wasn't replaced."
            !WorldFiles.levelReadable(hosted) ->
                "The hosted copy's level.dat can't be read, so the original world wasn't replaced."
            // This stops a second commit from overwriting the original parked by the first.
            Files.exists(previousWorld(session.id)) ->
                "This session already has a saved original; nothing was replaced."
            !Files.isDirectory(original) ->
                "The original world folder is gone. Save the hosted world as a new world instead."
            WorldFiles.inUse(original) ->
                "The original world is open in Minecraft. Close it and try again."
            WorldFiles.fingerprint(original) != session.fingerprint ->
                "The original world was played or changed while it was hosted. Save the hosted world as a new world to keep both."
            else -> null
        }
    }

    private fun resumeMovingOriginal(s: HostSession): String {
        val original = Path.of(s.original)
        val previous = previousWorld(s.id)
        // Partial leftovers at the parked path are cleared before the existence check.
        WorldFiles.clearPartial(previous)
        return if (Files.exists(previous)) {
            // The original is already parked; clear whatever is left at its old path.
            WorldFiles.deleteTree(original)
            save(s.copy(state = HostState.MOVING_HOSTED))
            resumeMovingHosted(session(s.id))
        } else {
            // Nothing was moved, so the session goes back to a clean stop and commit can be tried
            // again.
            save(s.copy(state = HostState.STOPPED_CLEAN))
            "${s.worldName}: writing the hosted world back was interrupted before anything changed. The original is untouched."
        }
    }

    private fun resumeMovingHosted(s: HostSession): String {
        val original = Path.of(s.original)
        val hosted = hostedWorld(s.id)
        WorldFiles.clearPartial(original)
        // If the original path exists, the earlier move already finished, so the hosted tree is
        // only a leftover.
        if (Files.exists(original)) {
            // The move already landed; what's left is removing the now-stale hosted tree.
            WorldFiles.deleteTree(hosted)
        } else {
            WorldFiles.move(hosted, original)
        }
        save(s.copy(state = HostState.COMMITTED))
        return "${s.worldName}: finished writing the hosted world back after an interruption. The previous version is kept."
    }

    private fun transition(id: String, to: HostState, from: Set<HostState>): HostSession {
        val s = session(id)
        check(s.state in from) { "Can't go from ${s.state} to $to" }
        return save(s.copy(state = to))
    }

    private fun save(session: HostSession): HostSession {
        val updated = session.copy(updatedAt = System.currentTimeMillis())
        val file = sessionDir(session.id).resolve(JOURNAL)
        Files.createDirectories(file.parent)
        val tmp = file.resolveSibling("$JOURNAL.tmp")
        Files.writeString(tmp, json.encodeToString(updated))
        // Writing to a temporary file and renaming it means a crash leaves either the old journal
        // or the new one, never a half-written one. sessions() silently skips journals that don't
        // parse, so a torn journal would make the session disappear.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        return updated
    }

    private companion object {
        private const val JOURNAL = "session.json"
        private const val ID_LENGTH = 12
    }
}
