/*
 * End-to-end checks of the server manager process. prepareHosting sets up a session, startManager
 * launches the manager, and ManagerClient talks to it over its loopback port while await polls.
 * Some tests swap javaExe for a bash script that wraps the real java to shape the server's output
 * or input; these are skipped where /bin/bash is not executable. The session's HostState is
 * checked alongside the manager's own run record.
 */
package com.talsanix.core.hosting.manager

import com.talsanix.core.hosting.HostState
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.test.fail
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.io.TempDir

class ServerManagerTest {
    @TempDir lateinit var root: Path

    /**
     * Polls every 50 ms for up to 20 seconds, returns the first non-null value, and fails the test
     * on timeout.
     */
    private fun <T : Any> await(what: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) what()?.let { return it } ?: Thread.sleep(50)
        fail("timed out")
    }

    private fun ready(client: ManagerClient) = await { client.status()?.takeIf { it.ready } }

    /** The run's record, once the manager has ended (manager.json removed). */
    private fun ended(client: ManagerClient) = await { client.lastRun()?.takeIf { client.info() == null } }

    /**
     * Bypasses ManagerClient: writes one line to the port and decodes one JSON response line.
     */
    private fun raw(port: Int, line: String) = Socket(InetAddress.getLoopbackAddress(), port).use {
        it.getOutputStream().write("$line\n".toByteArray())
        managerJson.decodeFromString(ManagerResponse.serializer(), it.getInputStream().bufferedReader().readLine())
    }

    /** A java that runs the server through a line of bash. */
    private fun java(script: String) = root.resolve("java-${script.length}").also {
        // Skips the test where /bin/bash is not executable.
        assumeTrue(Files.isExecutable(Path.of("/bin/bash")))
        // J holds the real java; scripts run it as "$J" "$@" so the manager's arguments pass
        // through. The file name uses the script's length, so each script gets its own file.
        Files.writeString(it, "#!/bin/bash\nJ='$javaExe'\n$script\n")
        it.toFile().setExecutable(true)
    }

    @Test
    fun `the launcher runs the server under the manager, which takes commands and stops it clean`() {
        val (hosting, config) = prepareHosting(root, null)
        val client = startManager(hosting, config)
        // Starting the manager marks the session RUNNING.
        assertEquals(HostState.RUNNING, hosting.session(config.sessionId).state)
        assertEquals(ServerPhase.RUNNING, ready(client).phase)

        assertTrue(client.command("/say hello there").ok)
        // The say command shows up in the console output.
        await { client.console(0)?.lines?.firstOrNull { it.text.endsWith("[Server] hello there") } }
        val port = client.info()!!.port
        // A request carrying a token made up by the test is refused.
        val wrong = ManagerRequest("0".repeat(64), ManagerAction.STOP)
        assertEquals("Not allowed", raw(port, managerJson.encodeToString(ManagerRequest.serializer(), wrong)).error)
        // A 5000-character line is rejected before it is parsed.
        assertEquals("Request too long", raw(port, "x".repeat(5000)).error)
        assertEquals("That command is too long", client.command("say " + "x".repeat(300)).error)
        assertEquals("Commands are one line", client.command("say hi\nstop").error)
        // The remap call is refused because the config sets mapPort to false.
        assertEquals("Automatic port opening is off for this server", client.remap().error)
        assertEquals(ServerPhase.RUNNING, client.status()!!.phase)

        assertTrue(client.command("stop").ok)
        // ended waits until manager.json is gone, so the session state below is final.
        val run = ended(client)
        assertTrue(run.clean)
        assertEquals(0, run.exitCode)
        assertEquals(HostState.STOPPED_CLEAN, hosting.session(config.sessionId).state)
        assertFalse(Files.exists(hosting.sessionDir(config.sessionId).resolve("manager.json")))
    }

    @Test
    fun `a killed run and one that ignores stop end unclean, and saving lines still in the pipe count`() {
        val (hosting, config) = prepareHosting(root, null)
        val killed = startManager(hosting, config)
        ready(killed)
        killed.kill()
        // A killed run ends unclean and the session records it.
        assertFalse(ended(killed).clean)
        assertEquals(HostState.STOPPED_UNCLEAN, hosting.session(config.sessionId).state)

        // A burst of lines just before the last saving line: the server exits while the console is behind.
        val burst = "\"\$J\" \"\$@\" | while IFS= read -r l; do [[ \$l == *dimensions* ]] && yes '' | head -n 200000; echo \"\$l\"; done"
        val busy = startManager(hosting, config.copy(javaExe = java(burst)))
        ready(busy)
        busy.stop()
        assertTrue(ended(busy).clean)
        assertEquals(HostState.STOPPED_CLEAN, hosting.session(config.sessionId).state)

        // A server that never reads stop is killed once stopTimeoutMs is up, not after two minutes.
        val deaf = startManager(hosting, config.copy(javaExe = java("exec \"\$J\" \"\$@\" < /dev/null"), stopTimeoutMs = 300))
        ready(deaf)
        deaf.stop()
        val run = ended(deaf)
        assertFalse(run.clean)
        // The killed server exits with a non-zero code.
        assertTrue(run.exitCode != 0)
    }

    @Test
    fun `a stop sent while the port is being opened stops the server once it starts`() {
        val (hosting, config) = prepareHosting(root, null)
        val opening = CountDownLatch(1)
        // The port-opening function blocks on the latch and then returns null, keeping the manager
        // in its opening step.
        thread(isDaemon = true) { ServerManager(config) { opening.await(); null }.run() }
        val client = ManagerClient(hosting.sessionDir(config.sessionId))
        // Waits until the manager has published its info.
        await { client.info() }
        // The answer waits for the port to open, as a command does; the phase shows the stop was taken.
        thread(isDaemon = true) { runCatching { client.stop() } }
        // The STOPPING phase shows the stop was taken while the port was still opening.
        await { client.status()?.takeIf { it.phase == ServerPhase.STOPPING } }
        // Releasing the latch lets the server start, take the queued stop, and end clean.
        opening.countDown()
        assertTrue(ended(client).clean)
    }

    @Test
    fun `the launcher fails with the tail of the manager's log when the manager can't start`() {
        val (hosting, config) = prepareHosting(root, null)
        // The gone folder exists but holds no session, so the manager fails at start-up.
        Files.createDirectories(hosting.sessionDir("gone"))
        val e = assertFailsWith<IOException> { startManager(hosting, config.copy(sessionId = "gone")) }
        assertContains(e.message!!, "The server manager didn't start.\n")
        assertContains(e.message!!, "No hosting session gone")

        // A manager that never publishes in time is not left running.
        val pid = root.resolve("pid")
        val e2 = assertFailsWith<IOException> {
            // The fake java writes its pid and sleeps, so it never publishes within the 1000 ms
            // wait.
            ManagerLauncher.start(config, java("echo $$ > '$pid'; exec sleep 60"), "", hosting.sessionDir(config.sessionId), waitMs = 1_000)
        }
        assertEquals("The server manager didn't start.", e2.message)
        // Waits until that process is no longer alive; isEmpty.takeIf gives true or null, as await
        // needs.
        await { ProcessHandle.of(Files.readString(pid).trim().toLong()).filter { it.isAlive }.isEmpty.takeIf { it } }
    }
}
