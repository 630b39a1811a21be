/*
 * Launches the server as a child process for one hosting session, watches its console output, and
 * answers token-checked JSON-line requests on a loopback socket so other processes can read
 * status, send commands, stop, kill or remap the port. run() sets up each stage in order: it
 * checks the session state, marks it running, publishes port and token, starts the API thread,
 * maps the port, starts the server, then the optional tunnel and lease renewal, and finally waits
 * for exit and records the outcome. API threads, the console reader and the watchdogs share the
 * volatile phase, stop flag, ready time and mapping fields. On every exit from run() the tunnel,
 * mapping, socket and info file are released.
 */
package com.talsanix.core.hosting.manager

import com.talsanix.core.backup.BackupService
import com.talsanix.core.hosting.HostState
import com.talsanix.core.hosting.HostedWorlds
import com.talsanix.core.hosting.net.LocalNetwork
import com.talsanix.core.hosting.net.OpenMapping
import com.talsanix.core.hosting.net.Playit
import com.talsanix.core.hosting.net.PortMapper

import java.io.BufferedWriter
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.MessageDigest
import java.security.SecureRandom

import kotlin.concurrent.thread

/**
 * Runs a hosted server as its own process and talks to it over a private socket.
 *
 * The protocol is newline-delimited JSON on localhost, with the socket's port
 * and a random token kept in manager.json in the session directory.
 */
class ServerManager(private val config: ManagerConfig, private val mapper: () -> PortMapper? = { if (config.mapPort) PortMapper() else null }) {

    private val hosting = HostedWorlds(config.hostingRoot, BackupService(config.backupsDir))
    private val sessionDir = hosting.sessionDir(config.sessionId)
    private val console = ServerConsole()
    // 32 random bytes, each written as two lowercase hex digits, give a 64-character token that
    // every request must carry.
    private val token = ByteArray(TOKEN_BYTES).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }
    private val startedAt = System.currentTimeMillis()

    // Goes from STARTING to RUNNING when the console first reports ready, to STOPPING in stop(),
    // and to STOPPED in finish(); command() forwards input only while RUNNING.
    @Volatile private var phase = ServerPhase.STARTING
    // Set by the first stop() so later calls don't resend; finish() needs it to count an exit as
    // clean.
    @Volatile private var stopRequested = false
    @Volatile private var readyAt: Long? = null
    @Volatile private var mapping: PortMappingStatus? = null
    @Volatile private var opened: OpenMapping? = null
    @Volatile private var mappingInProgress = false

    private var process: Process? = null
    private var consoleReader: Thread? = null
    private var stdin: BufferedWriter? = null

    // Returns the server's exit code; if the session is not prepared or stopped, check() throws
    // before any socket is opened or state changed.
    fun run(): Int {
        val state = hosting.session(config.sessionId).state
        check(state in setOf(HostState.PREPARED, HostState.STOPPED_CLEAN, HostState.STOPPED_UNCLEAN)) {
            "Session is $state"
        }

        // Port 0 lets the OS choose a free port, and the loopback bind keeps the API off the
        // network; the socket is listening before its port is published.
        val socket = ServerSocket(0, BACKLOG, InetAddress.getLoopbackAddress())
        var tunnel: Process? = null
        try {
            hosting.markRunning(config.sessionId)
            writeInfo(ManagerInfo(socket.localPort, token, ProcessHandle.current().pid(), config.sessionId))
            thread(name = "manager-api", isDaemon = true) { serve(socket) }

            // The port is mapped before the server starts, so a STOP arriving now meets a null
            // process and stdin; its send fails quietly and its watchdog has nothing to wait on,
            // which is why the flag is checked again below.
            openPort()
            val server = startServer()
            // A stop taken while the port was being opened found no server to stop; it is carried out now.
            if (stopRequested) { stopRequested = false; stop() }
            // The tunnel starts only once the server process exists; a failed start returns null
            // and records the problem.
            tunnel = startTunnel()
            thread(name = "renew-port", isDaemon = true) { renewLoop(server) }

            val code = server.waitFor()
            // The last lines (such as "All dimensions are saved") may still be in the pipe.
            consoleReader?.join()
            finish(code)
            return code
        } finally {
            tunnel?.let {
                it.destroy()
                // The agent gets TUNNEL_STOP_S (5) seconds after a normal destroy before it is
                // forced down.
                if (!it.waitFor(TUNNEL_STOP_S, java.util.concurrent.TimeUnit.SECONDS)) it.destroyForcibly()
            }
            opened?.close()
            opened = null
            runCatching { socket.close() }
            // Removing the info file tells clients the manager is gone; this runs even when
            // startup threw.
            Files.deleteIfExists(sessionDir.resolve(ManagerFiles.INFO))
        }
    }

    /** Start the playit.gg tunnel agent. Null when none is set up or it fails to start. */
    private fun startTunnel(): Process? {
        // Both the executable and the secret must be configured; if either is missing there is no
        // tunnel and no problem is recorded.
        val exe = config.playitExe ?: return null
        val secret = config.playitSecret ?: return null
        return try {
            ProcessBuilder(Playit.agentCommand(exe, secret, sessionDir.resolve("playit.log"), "fireout-playit-${ProcessHandle.current().pid()}"))
                .directory(sessionDir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(sessionDir.resolve("playit-console.log").toFile()))
                .start()
        } catch (e: Throwable) {
            // This replaces whatever mapping status openPort() recorded, so status reports the
            // tunnel failure.
            mapping = PortMappingStatus(problem = "playit.gg agent didn't start: ${e.message}")
            null
        }
    }

    private fun startServer(): Process {
        val serverDir = hosting.serverDir(config.sessionId)
        // The initial heap is the smaller of the configured memory and MIN_HEAP_MB: 512 MB gives
        // -Xms512M -Xmx512M, while 4096 MB gives -Xms1024M -Xmx4096M.
        val command = listOf(
            config.javaExe.toString(),
            "-Xms${minOf(config.memoryMb, MIN_HEAP_MB)}M",
            "-Xmx${config.memoryMb}M",
            "-Dfile.encoding=UTF-8",
            "-Dstdout.encoding=UTF-8",
            "-jar", config.launchJar.toString(),
            "nogui",
        )
        // Merging stderr into stdout lets one reader thread drain all output.
        val started = ProcessBuilder(command)
            .directory(serverDir.toFile())
            .redirectErrorStream(true)
            .start()
        process = started
        stdin = started.outputStream.bufferedWriter(Charsets.UTF_8)

        consoleReader = thread(name = "server-console", isDaemon = true) {
            started.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                lines.forEach { raw ->
                    console.accept(raw)
                    // readyAt is set at most once, on the first line after which the console
                    // reports ready; the phase advances only if stop() hasn't moved it on already.
                    if (console.ready && readyAt == null) {
                        readyAt = System.currentTimeMillis()
                        if (phase == ServerPhase.STARTING) phase = ServerPhase.RUNNING
                    }
                }
            }
        }
        return started
    }

    // Synchronized so a REMAP that arrives while run() is still mapping waits instead of opening a
    // second mapping.
    @Synchronized
    private fun openPort() {
        // When the factory returns null, the mapping status is left untouched.
        val portMapper = mapper() ?: return
        mappingInProgress = true
        try {
            // Any earlier mapping is closed first, so a remap replaces it rather than adding
            // another.
            opened?.close()
            opened = null

            val address = LocalNetwork.lanAddress()
            val result = if (address != null) portMapper.open(config.port, address) else null
            opened = result?.getOrNull()

            // Three outcomes: no LAN address found, success with the opened mapping's details, or
            // the failure's message.
            mapping = when {
                result == null -> PortMappingStatus(problem = "Couldn't find this PC's network address")
                result.isSuccess -> with(opened!!) {
                    PortMappingStatus(method = method, externalIp = externalIp, externalPort = port)
                }
                else -> PortMappingStatus(problem = result.exceptionOrNull()?.message)
            }
        } finally {
            // Cleared in finally so the flag doesn't stay set if the mapper throws.
            mappingInProgress = false
        }
    }

    /**
     * Routers drop a mapping when its lease runs out, so renew at half the
     * lease for as long as the server runs.
     */
    private fun renewLoop(server: Process) {
        while (server.isAlive) {
            // Read on every pass, so a remap that brings a new lease changes the interval on the
            // next cycle.
            val seconds = opened?.leaseSeconds ?: 0
            try {
                // A 3600-second lease sleeps 3600 × 1000 / 2 = 1,800,000 ms; with no lease the
                // loop just rechecks every minute.
                Thread.sleep(if (seconds > 0) (seconds * MILLIS) / 2 else IDLE_CHECK_MS)
            } catch (_: InterruptedException) {
                return
            }
            if (seconds > 0) runCatching { opened?.renew() }
        }
    }

    private fun finish(code: Int) {
        phase = ServerPhase.STOPPED
        console.clearPlayers()
        // Clean only when a stop went through stop() and the console reported the save; a crash, a
        // KILL without stop, or any other exit counts as unclean.
        val clean = stopRequested && console.saved
        hosting.markStopped(config.sessionId, clean)

        // Record how the run ended in last-run.json.
        val lastRun = LastRun(
            exitCode = code,
            clean = clean,
            endedAt = System.currentTimeMillis(),
            culprits = console.culprits.toList(),
            portInUse = console.portInUse,
            tail = console.since(0).takeLast(TAIL).map { it.text },
        )
        write(sessionDir.resolve(ManagerFiles.LAST_RUN), managerJson.encodeToString(LastRun.serializer(), lastRun))
    }

    // --- Local API ---

    private fun serve(socket: ServerSocket) {
        // Once run() closes the socket, accept() throws, runCatching turns that into null, and the
        // loop returns.
        while (!socket.isClosed) {
            val client = runCatching { socket.accept() }.getOrNull() ?: return
            thread(isDaemon = true) {
                // Each connection gets its own daemon thread, answers one request and is then
                // closed.
                client.use { handle(it) }
            }
        }
    }

    private fun handle(client: Socket) {
        client.soTimeout = CLIENT_TIMEOUT_MS
        val reader = client.getInputStream().bufferedReader(Charsets.UTF_8)
        val writer = client.getOutputStream().bufferedWriter(Charsets.UTF_8)

        fun reply(response: ManagerResponse) {
            writer.write(managerJson.encodeToString(ManagerResponse.serializer(), response))
            writer.newLine()
            writer.flush()
        }

        // A timeout, bad JSON, an over-long line or an exception in dispatch all become a false
        // response carrying the exception's message.
        val response = runCatching {
            val line = boundedLine(reader) ?: error("empty request")
            val request = managerJson.decodeFromString(ManagerRequest.serializer(), line)
            // MessageDigest.isEqual takes the same time wherever the bytes first differ, so
            // response timing doesn't reveal how much of the token matched.
            val allowed = MessageDigest.isEqual(
                request.token.toByteArray(Charsets.UTF_8),
                token.toByteArray(Charsets.UTF_8),
            )
            if (allowed) dispatch(request) else ManagerResponse(false, "Not allowed")
        }.getOrElse { ManagerResponse(false, it.message ?: "Bad request") }

        reply(response)
    }

    /**
     * Read one line with a cap. A plain `readLine()` would happily hold a whole
     * gigabyte before noticing that no newline is coming, and the socket is
     * loopback-only with a token in front of it — still not a reason to let
     * anything on the machine run the manager out of memory.
     */
    private fun boundedLine(reader: java.io.Reader): String? {
        // Characters are appended one at a time; with MAX_REQUEST at 4096, a 4096-character line
        // is accepted and a 4097th character before the newline throws "Request too long".
        val line = StringBuilder()
        while (true) {
            val c = reader.read()
            // At end of stream a line without a newline is still returned; an empty one becomes
            // null, which handle() reports as "empty request".
            if (c < 0) return line.takeIf { it.isNotEmpty() }?.toString()?.trimEnd('\r')
            if (c == '\n'.code) return line.toString().trimEnd('\r')
            if (line.length >= MAX_REQUEST) error("Request too long")
            line.append(c.toChar())
        }
    }

    // Every action except COMMAND and STOP replies straight away with a status snapshot; CONSOLE
    // also includes the lines from the client's since index on.
    private fun dispatch(request: ManagerRequest): ManagerResponse = when (request.action) {
        ManagerAction.STATUS -> ManagerResponse(true, status = status(emptyList()))
        ManagerAction.CONSOLE -> ManagerResponse(true, status = status(console.since(request.since)))
        ManagerAction.COMMAND -> command(request.text.orEmpty())
        ManagerAction.STOP -> stop()
        ManagerAction.REMAP -> if (!config.mapPort) {
            ManagerResponse(false, "Automatic port opening is off for this server")
        } else {
            // openPort() runs on its own thread, so the reply can go back before the mapping
            // finishes; clients poll status to see the result.
            thread(name = "remap", isDaemon = true) { openPort() }
            ManagerResponse(true, status = status(emptyList()))
        }
        ManagerAction.KILL -> {
            // KILL doesn't set stopRequested, so unless a stop came first the run is recorded as
            // unclean.
            process?.destroyForcibly()
            ManagerResponse(true, status = status(emptyList()))
        }
    }

    private fun command(text: String): ManagerResponse {
        val trimmed = text.trim()
        val error = when {
            trimmed.isEmpty() -> "Type a command"
            trimmed.length > MAX_COMMAND -> "That command is too long"
            // Rejecting control characters keeps each request to exactly one line on the server's
            // stdin.
            trimmed.any { it.isISOControl() } -> "Commands are one line"
            phase != ServerPhase.RUNNING -> "The server isn't running"
            else -> null
        }
        if (error != null) return ManagerResponse(false, error)

        // A typed stop goes through stop() rather than straight into the server.
        return when (trimmed.removePrefix("/").lowercase()) {
            "stop", "end" -> stop()
            else -> {
                // The leading slash is dropped, so "/say hi" is sent as "say hi"; "/STOP" already
                // matched above, in any case, and went to stop().
                send(trimmed.removePrefix("/"))
                ManagerResponse(true, status = status(emptyList()))
            }
        }
    }

    // Only the first call sends "stop" and starts the watchdog; later calls just return status,
    // and a failed send is ignored.
    private fun stop(): ManagerResponse {
        if (!stopRequested) {
            stopRequested = true
            phase = ServerPhase.STOPPING
            runCatching { send("stop") }
            // If the server doesn't exit in time, take it down anyway so the
            // tunnel and the port mapping get closed.
            val server = process
            thread(name = "stop-watchdog", isDaemon = true) {
                // Waits up to stopTimeoutMs for the process captured above; if it was null the
                // thread ends at once.
                if (server != null && !server.waitFor(config.stopTimeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                    server.destroyForcibly()
                }
            }
        }
        return ManagerResponse(true, status = status(emptyList()))
    }

    // Synchronized so lines from concurrent API threads and stop() don't interleave on stdin.
    @Synchronized
    private fun send(line: String) {
        val writer = stdin ?: throw IOException("The server isn't running")
        writer.write(line)
        writer.newLine()
        writer.flush()
    }

    // nextLine tells the client which index to pass as since on its next CONSOLE request.
    private fun status(lines: List<ConsoleLine>) = ManagerStatus(
        sessionId = config.sessionId,
        phase = phase,
        ready = console.ready,
        players = console.players(),
        port = config.port,
        startedAt = startedAt,
        readyAt = readyAt,
        nextLine = console.nextIndex(),
        lines = lines,
        portInUse = console.portInUse,
        culprits = console.culprits.toList(),
        mapping = mapping,
        startupPercent = console.startupPercent,
        lastLine = console.lastLine,
        mappingInProgress = mappingInProgress,
    )

    private fun writeInfo(info: ManagerInfo) {
        write(sessionDir.resolve(ManagerFiles.INFO), managerJson.encodeToString(ManagerInfo.serializer(), info))
    }

    /** Write then move, so a reader of the file never sees half of it. */
    private fun write(file: java.nio.file.Path, text: String) {
        // The temp file sits beside the target, so the move stays within one filesystem.
        val temp = file.resolveSibling("${file.fileName}.tmp")
        Files.writeString(temp, text)
        // If the filesystem can't move atomically, Files.move throws rather than falling back to a
        // copy.
        Files.move(temp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE)
    }

    private companion object {
        const val TOKEN_BYTES = 32
        const val BACKLOG = 16
        /** A client that connects and sends nothing shouldn't hold a thread open. */
        const val CLIENT_TIMEOUT_MS = 5_000
        const val MAX_REQUEST = 4_096
        const val MAX_COMMAND = 256
        const val MIN_HEAP_MB = 1024
        const val TAIL = 200
        const val MILLIS = 1_000L
        const val TUNNEL_STOP_S = 5L
        /** Only used when the mapping has no lease to renew. */
        const val IDLE_CHECK_MS = 60_000L
    }
}
