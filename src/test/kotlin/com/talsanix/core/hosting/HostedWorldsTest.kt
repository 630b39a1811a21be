/*
 * Checks HostedWorlds, which copies a world from saves into a hosting session, backs it up, and
 * later commits the played copy back over the original, saves it as a new world, or discards it.
 * Each session's HostState is stored in session.json. The helpers drive the cases: hosted prepares
 * a session, stopped passes through running to a stop, force rewrites the stored state to stage an
 * interrupted commit, and locked holds session.lock the way an open game would. Worlds come from
 * the kit's world helper: a level.dat named My World plus one region file.
 */
package com.talsanix.core.hosting

import com.talsanix.core.backup.BackupService
import com.talsanix.core.hosting.HostState.*
import com.talsanix.core.vanilla.VanillaInstaller
import com.talsanix.core.worlds.WorldService
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.WRITE
import kotlin.test.*
import org.junit.jupiter.api.io.TempDir

class HostedWorldsTest {
    @TempDir lateinit var tmp: Path
    /**
     * Lazy, so tmp is already injected when the service is built.
     */
    private val hosting by lazy { HostedWorlds(tmp.resolve("hosting"), BackupService(tmp.resolve("backups"))) }
    /**
     * A getter, re-resolved on each use, because tmp is not yet set when the instance is created.
     */
    private val saves get() = tmp.resolve("saves")

    /**
     * Returns the world folder together with the new session's id.
     */
    private fun hosted(name: String = "world") = world(saves.resolve(name)).let { it to hosting.prepare(it).id }
    /**
     * A session must be marked running before it can be marked stopped. clean chooses between a
     * clean stop and an unclean one.
     */
    private fun stopped(id: String, clean: Boolean = true) { hosting.markRunning(id); hosting.markStopped(id, clean) }
    private fun state(id: String) = hosting.session(id).state
    /**
     * Holds an exclusive file lock on the world's session.lock while f runs. The lock and the
     * channel are released afterwards, even if f throws.
     */
    private fun <T> locked(w: Path, f: () -> T) = FileChannel.open(w.resolve("session.lock"), CREATE, WRITE).use { c -> c.lock().use { f() } }
    /**
     * Swaps only the value of "state" and keeps the rest of the JSON. The regex expects one space
     * after the colon, as the session file is written.
     */
    private fun force(id: String, to: HostState) = hosting.sessionDir(id).resolve("session.json").let {
        Files.writeString(it, Files.readString(it).replace(Regex("\"state\": \"\\w+\""), "\"state\": \"$to\""))
    }

    @Test
    fun `a world is hosted on a Fabric server and committed back`() {
        val (w, id) = hosted()
        val s = hosting.session(id)
        // The session takes its world name from LevelName in level.dat, not from the folder name.
        assertEquals("My World" to PREPARED, s.worldName to s.state)
        // The backup zip holds exactly the world's file tree.
        WorldFiles.verifyZip(Path.of(s.backupFile), WorldFiles.tree(w))
        assertEquals(WorldFiles.tree(w), WorldFiles.tree(hosting.hostedWorld(id)))

        val mods = Files.createDirectories(tmp.resolve("mods"))
        Files.write(mods.resolve("both.jar"), mod("both"))
        Files.write(mods.resolve("cl.jar"), mod("cl", ""","environment":"client""""))
        // Mem serves 1.21.4 and the Fabric lists. The loader resolves to stable 0.16.9 and
        // installer 1.0.1, which together give the launch jar's file name below.
        val installer = Mem(tmp).version("1.21.4", runnable).fabric("1.21.4").installer()
        // true accepts the EULA; mods is the folder the server's mods are chosen from.
        val server = hosting.prepareServer(id, installer, ServerSetup("1.21.4", ServerLoader.FABRIC), ServerOptions(port = 25570), true, mods)
        val dir = hosting.serverDir(id)
        assertEquals(dir.resolve("fabric-server-mc.1.21.4-loader.0.16.9-launcher.1.0.1.jar"), server.launchJar)
        assertEquals("0.16.9", server.setup.loaderVersion)
        assertEquals(VanillaInstaller.DEFAULT_JAVA_COMPONENT, server.javaComponent)
        // cl.jar declares a client environment, so only both.jar is copied.
        assertEquals(setOf("both.jar"), jars(dir.resolve("mods")))
        assertContentEquals(runnable, Files.readAllBytes(dir.resolve("server.jar")))
        assertEquals("25570", ServerFiles.readProperties(dir)["server-port"])
        assertTrue(ServerFiles.eulaAccepted(dir))

        stopped(id)
        // A new file in the hosted copy marks that the world was played, so it must reach the
        // original after the commit.
        Files.writeString(hosting.hostedWorld(id).resolve("played"), "x")
        val done = assertIs<CommitResult.Committed>(hosting.commit(id))
        assertTrue(Files.exists(w.resolve("played")))
        // previous keeps the world as it was before the commit, without the played file.
        assertEquals(setOf("level.dat", "r.0.0.mca"), WorldFiles.tree(done.previous).keys)
        assertEquals(COMMITTED, state(id))
    }

    @Test
    fun `prepare and prepareServer refuse what they must`() {
        // A folder with no level.dat is not a world.
        assertFailsWith<IllegalArgumentException> { hosting.prepare(Files.createDirectories(saves.resolve("empty"))) }
        val w = world(saves.resolve("w"))
        // A world that is locked, as when open in the game, can't be prepared.
        assertFailsWith<IllegalStateException> { locked(w) { hosting.prepare(w) } }
        val id = hosting.prepare(w).id
        // The same world, reached through a path with .., is refused as already hosted, and still
        // only one session exists.
        assertFailsWith<IllegalStateException> { hosting.prepare(saves.resolve("x/../w")) }
        assertEquals(listOf(id), hosting.sessions().map { it.id })

        val setup = ServerSetup("1.21.4", ServerLoader.VANILLA)
        // Declining the EULA is rejected as a bad argument.
        assertFailsWith<IllegalArgumentException> { hosting.prepareServer(id, Mem(tmp).installer(), setup, ServerOptions(), false) }
        hosting.markRunning(id)
        // A running session refuses prepareServer, and marking it running twice is refused too.
        assertFailsWith<IllegalStateException> { hosting.prepareServer(id, Mem(tmp).installer(), setup, ServerOptions(), true) }
        assertFailsWith<IllegalStateException> { hosting.markRunning(id) }
        // The refused calls wrote no eula.txt.
        assertFalse(Files.exists(hosting.serverDir(id).resolve("eula.txt")))
    }

    @Test
    fun `commit is refused after an unclean stop, or when the original changed, is gone or is open`() {
        // Asserts the commit was refused and that its reason contains why.
        fun refused(id: String, why: String) = assertContains(assertIs<CommitResult.Refused>(hosting.commit(id)).reason, why)
        // Four cases in turn: an unclean stop, an original changed after prepare, an original
        // deleted, and an original held open by a lock.
        val (_, a) = hosted("a"); stopped(a, clean = false); refused(a, "clean shutdown")
        val (b, ib) = hosted("b"); stopped(ib); Files.writeString(b.resolve("new"), "x"); refused(ib, "changed")
        val (c, ic) = hosted("c"); stopped(ic); WorldFiles.deleteTree(c); refused(ic, "gone")
        val (d, id) = hosted("d"); stopped(id)
        locked(d) { refused(id, "open") }
        // A refused commit leaves the state as it was and moves nothing aside, so it can be
        // retried once the lock is gone.
        assertEquals(STOPPED_CLEAN, state(id))
        assertFalse(Files.exists(hosting.previousWorld(id)))
        assertIs<CommitResult.Committed>(hosting.commit(id))
    }

    @Test
    fun `a hosted world is saved as a renamed copy beside the original, or discarded`() {
        val (w, id) = hosted()
        // The copy is named after the folder with (hosted) added, its level name gets the same
        // suffix, and no rename scratch file is left behind.
        val copy = hosting.saveAsNewWorld(id)
        assertEquals(saves.resolve("world (hosted)"), copy)
        assertEquals("My World (hosted)", WorldService(saves).read(copy).name)
        assertFalse(Files.exists(copy.resolve("level.dat_ad_rename")))
        assertEquals(SAVED_AS_COPY, state(id))
        // With world (hosted) already taken, a later copy gets a numbered name instead of
        // overwriting it.
        assertEquals(saves.resolve("world (hosted 3)"), hosting.saveAsNewWorld(hosting.prepare(w).id))

        // Fingerprinting the original first shows that discarding never touches it.
        val fp = WorldFiles.fingerprint(w)
        val id3 = hosting.prepare(w).id
        hosting.markRunning(id3)
        assertFailsWith<IllegalStateException> { hosting.discard(id3) }
        hosting.markStopped(id3, clean = true)
        hosting.discard(id3)
        assertEquals(DISCARDED, state(id3))
        assertEquals(fp, WorldFiles.fingerprint(w))
        // Discard leaves the hosted copy on disk.
        assertTrue(Files.exists(hosting.hostedWorld(id3).resolve("level.dat")))
    }

    @Test
    fun `recover settles a lost server and finishes an interrupted commit`() {
        // lost stays running with no process behind it, while the recover predicate below reports
        // alive as still running.
        val (_, lost) = hosted("lost"); hosting.markRunning(lost)
        val (_, alive) = hosted("alive"); hosting.markRunning(alive)
        // parked has its original already moved to previous and is stuck in MOVING_ORIGINAL, while
        // early is stuck in the same state with nothing moved yet.
        val (a, parked) = hosted("parked"); stopped(parked)
        Files.move(a, hosting.previousWorld(parked)); force(parked, MOVING_ORIGINAL)
        val (_, early) = hosted("early"); stopped(early); force(early, MOVING_ORIGINAL)
        // half has its original moved aside and is stuck in MOVING_HOSTED, with the hosted copy
        // not yet moved in.
        val (c, half) = hosted("half"); stopped(half)
        Files.move(c, hosting.previousWorld(half)); force(half, MOVING_HOSTED)

        // Every session except alive is settled, so recover returns four.
        assertEquals(4, hosting.recover { it == alive }.size)
        // Interrupted moves are finished to COMMITTED, early falls back to STOPPED_CLEAN, and the
        // lost server counts as an unclean stop.
        assertEquals(listOf(STOPPED_UNCLEAN, RUNNING, COMMITTED, STOPPED_CLEAN, COMMITTED), listOf(lost, alive, parked, early, half).map(::state))
        for ((w, id) in listOf(a to parked, c to half)) {
            // After finishing, both the original and previous hold a readable level, and the
            // hosted folder has been moved away.
            assertTrue(WorldFiles.levelReadable(w) && WorldFiles.levelReadable(hosting.previousWorld(id)))
            assertFalse(Files.exists(hosting.hostedWorld(id)))
        }
        // Rolling early back leaves it free to commit normally.
        assertIs<CommitResult.Committed>(hosting.commit(early))
    }
}
