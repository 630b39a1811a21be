/*
 * Drives ActivityLog against a JSON file in a temporary folder. It checks session timing,
 * per-profile summaries and ordering, the 500-session cap, favourite toggling, and the fallback
 * when the file is corrupt.
 */
package com.talsanix.core.activity

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlin.test.*
import org.junit.jupiter.api.io.TempDir

class ActivityLogTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `sessions are logged, timed and summed per profile`() {
        val log = ActivityLog(dir.resolve("a/activity.json"))
        // This p1 session runs 90.5 s. Its later session runs 10 s, so the total comes to 100
        // whole seconds.
        log.finish(log.start("p1", "Old", "1.20", now = 1_000), now = 91_500)
        // This p2 session is never finished. It still appears among the recent profiles but adds
        // nothing to the total.
        log.start("p2", "Other", "1.21", now = 2_000)
        log.finish(log.start("p1", "New", "1.21.4", now = 5_000), now = 15_000)
        // An id that no session has leaves the totals unchanged.
        log.finish(99)
        assertEquals(listOf("p1", "p2"), log.recentProfiles().map { it.profileId })
        // The p1 summary takes the name, version and start time of its latest session, with 2
        // sessions and 100 seconds.
        assertEquals(ProfileStats("p1", "New", "1.21.4", 5_000, 2, 100), log.recentProfiles()[0])
        assertEquals(100, log.totalSeconds())
    }

    @Test
    fun `the log keeps 500 sessions, toggles favourites and reads a corrupt file as empty`() {
        val f = dir.resolve("activity.json")
        // The file is seeded with exactly 500 sessions, ids 1 to 500.
        Files.writeString(f, Json.encodeToString(ActivityFile((1..500L).map { Session(it, "p", "n", "v", it) })))
        val log = ActivityLog(f)
        log.start("q", "n", "v", now = 1_000)
        val ids = log.read().sessions.map { it.id }
        // Starting one more session drops the oldest (id 1). The new session's id here equals its
        // start time.
        assertEquals(500, ids.size); assertEquals(2L, ids.first()); assertEquals(1_000L, ids.last())
        // Toggling "1.21" twice removes it again.
        log.toggleFavorite("1.21"); log.toggleFavorite("1.20"); log.toggleFavorite("1.21")
        assertEquals(listOf("1.20"), log.read().favoriteVersions)
        Files.writeString(f, "{oops")
        // Unparseable JSON reads back as an empty default ActivityFile and raises no error.
        assertEquals(ActivityFile(), log.read())
    }
}
