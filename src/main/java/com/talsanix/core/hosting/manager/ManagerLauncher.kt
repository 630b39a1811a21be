package com.talsanix.core.hosting.manager

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/** Starts the manager child process and hands back a [ManagerClient]. */
object ManagerLauncher {

    /** Heap cap for the manager JVM. */
    private const val MANAGER_HEAP_MB = 96
    private const val DEFAULT_WAIT_MS = 20_000L
    /** Clock-granularity slack when telling "the manager rewrote last-run.json" from "a stale copy". */
    private const val CLOCK_SLACK_MS = 2_000L
    private const val POLL_MS = 100L
    private const val LOG_TAIL = 15

    /**
     * Spawn the manager in [sessionDir] and wait until it publishes [ManagerInfo].
     * Fails — with the tail of the manager's own log — otherwise.
     */
    fun start(
        config: ManagerConfig,
        managerJava: Path,
        classpath: String,
        sessionDir: Path,
        waitMs: Long = DEFAULT_WAIT_MS,
    ): ManagerClient {
        // A leftover manager.json would satisfy the wait below instantly with the
        // dead session's token; clear it before the child can write its own.
        Files.deleteIfExists(sessionDir.resolve(ManagerFiles.INFO))

        val args = listOf(
            "-Xmx${MANAGER_HEAP_MB}m",
            "-cp", classpath,
            ServerManagerMain::class.java.name,
            "hosting=${config.hostingRoot}",
            "backups=${config.backupsDir}",
            "session=${config.sessionId}",
            "java=${config.javaExe}",
            "jar=${config.launchJar}",
            "memory=${config.memoryMb}",
            "port=${config.port}",
            "map=${config.mapPort}",
            "stopTimeout=${config.stopTimeoutMs}",
            "playit=${config.playitExe ?: ""}",
            "playitSecret=${config.playitSecret ?: ""}",
        )
        // The launch command line carries only this file's path, and each value is quoted so paths
        // containing spaces stay single tokens.
        val argFile = sessionDir.resolve(ManagerFiles.ARGS)
        Files.write(argFile, args.map(::quote))

        val log = sessionDir.resolve(ManagerFiles.LOG).toFile()
        // Stderr joins stdout, so both streams land in one fresh log through one descriptor.
        val process = ProcessBuilder(managerJava.toString(), "@$argFile")
            .directory(sessionDir.toFile())
            .redirectOutput(ProcessBuilder.Redirect.to(log))
            .redirectErrorStream(true)
            .start()
        // The manager reads nothing from its stdin.
        process.outputStream.close()

        val client = ManagerClient(sessionDir)
        val deadline = System.currentTimeMillis() + waitMs
        val startedAt = System.currentTimeMillis()
        while (System.currentTimeMillis() < deadline) {
            if (client.info() != null) return client
            // A dead child ends the wait early instead of running out the timeout; info() is
            // checked first so a manager that published and then exited still succeeds.
            if (!process.isAlive) break
            Thread.sleep(POLL_MS)
        }

        // A manager that exited cleanly and left a fresh run record has already
        // finished its session rather than failed to start.
        if (!process.isAlive && process.exitValue() == 0 && ranSince(sessionDir, startedAt)) return client
        // A manager that is still running but never published is not left behind.
        process.destroyForcibly().waitFor()

        // An unreadable log yields an empty tail and a bare message.
        val tail = runCatching { Files.readAllLines(log.toPath()).takeLast(LOG_TAIL).joinToString("\n") }
            .getOrDefault("")
        throw IOException(
            "The server manager didn't start." + if (tail.isBlank()) "" else "\n$tail"
        )
    }

    /**
     * True only if last-run.json exists and is no older than the start minus the slack, e.g.
     * startedAt 10000 accepts a modified time of 8000 or later.
     */
    private fun ranSince(sessionDir: Path, startedAt: Long): Boolean {
        val record = sessionDir.resolve(ManagerFiles.LAST_RUN)
        return Files.isRegularFile(record) &&
            Files.getLastModifiedTime(record).toMillis() >= startedAt - CLOCK_SLACK_MS
    }

    /** Quote for java's @argfile: space/quote-delimited tokens, backslash-escaped inside quotes. */
    private fun quote(arg: String): String =
        "\"" + arg.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
