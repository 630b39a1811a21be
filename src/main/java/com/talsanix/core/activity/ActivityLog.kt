package com.talsanix.core.activity

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json

/**
 * Local log of game runs: when, on which version and profile, and for how long.
 * The whole history stays in a local file.
 *
 * The log is limited to the last [MAX_SESSIONS] runs, so the file doesn't grow without end.
 */
class ActivityLog(private val file: Path) {

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Reentrant, so start, finish and toggleFavorite can call read() while holding it.
     */
    private val lock = Any()

    fun read(): ActivityFile = synchronized(lock) {
        if (!Files.isRegularFile(file)) return ActivityFile()
        runCatching { json.decodeFromString<ActivityFile>(Files.readString(file)) }
            // An unreadable log is ignored and an empty one is started.
            .getOrDefault(ActivityFile())
    }

    /** Records a new run and returns the id under which its length is written later. */
    fun start(profileId: String, profileName: String, version: String, now: Long = System.currentTimeMillis()): Long =
        synchronized(lock) {
            // The id is the start time in milliseconds, and finish updates every session with that
            // id.
            val session = Session(
                id = now,
                profileId = profileId,
                profileName = profileName,
                version = version,
                startedAt = now,
            )
            val current = read()
            // Once the log passes 500 entries, the oldest ones are dropped first.
            write(current.copy(sessions = (current.sessions + session).takeLast(MAX_SESSIONS)))
            session.id
        }

    /** Fills in the length of the run with the given [id]. If that run is gone for some reason, nothing happens. */
    fun finish(id: Long, now: Long = System.currentTimeMillis()) = synchronized(lock) {
        val current = read()
        // Integer division truncates, so 90_500 ms becomes 90 s. An unknown id leaves the sessions
        // unchanged, but the file is still rewritten.
        val sessions = current.sessions.map { session ->
            if (session.id == id) session.copy(seconds = (now - session.startedAt) / MILLIS) else session
        }
        write(current.copy(sessions = sessions))
    }

    fun toggleFavorite(version: String) = synchronized(lock) {
        val current = read()
        val favorites = if (version in current.favoriteVersions) {
            current.favoriteVersions - version
        } else {
            current.favoriteVersions + version
        }
        write(current.copy(favoriteVersions = favorites))
    }

    /**
     * Profiles from the history, most recently played first.
     *
     * The name and version are taken from the profile's newest run, not its first.
     */
    fun recentProfiles(): List<ProfileStats> = read().sessions
        .groupBy { it.profileId }
        .map { (profileId, sessions) ->
            val newest = sessions.maxBy { it.startedAt }
            ProfileStats(
                profileId = profileId,
                profileName = newest.profileName,
                version = newest.version,
                lastPlayed = newest.startedAt,
                launches = sessions.size,
                seconds = sessions.sumOf { it.seconds ?: 0 },
            )
        }
        .sortedByDescending { it.lastPlayed }

    fun totalSeconds(): Long = read().sessions.sumOf { it.seconds ?: 0 }

    private fun write(content: ActivityFile) {
        Files.createDirectories(file.parent)
        // The content is written to a sibling file first, then swapped in atomically, so read()
        // never sees a half-written log.
        val tmp = file.resolveSibling("${file.fileName}.tmp")
        Files.writeString(tmp, json.encodeToString(ActivityFile.serializer(), content))
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private companion object {
        const val MAX_SESSIONS = 500
        const val MILLIS = 1000
    }
}
