package com.talsanix.core.hosting.manager

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path

/**
 * Minimal client side of the manager protocol.
 *
 * Reads `manager.json` from the session folder to discover the port and token, then
 * talks the line-delimited JSON protocol over loopback with a connect timeout.
 * [info], [alive], [status], [console] and [lastRun] never throw; [command], [stop],
 * [kill] and [remap] surface transport failures to the caller.
 */
class ManagerClient(private val sessionDir: Path) {

    /** The manager's handshake, or null when it hasn't published one yet or it's unreadable. */
    fun info(): ManagerInfo? {
        val file = sessionDir.resolve(ManagerFiles.INFO)
        if (!Files.isRegularFile(file)) return null
        // A half-written or malformed file yields null rather than an exception.
        return runCatching { managerJson.decodeFromString(ManagerInfo.serializer(), Files.readString(file)) }
            .getOrNull()
    }

    /** True when the manager process is alive and answering. */
    fun alive(): Boolean {
        val info = info() ?: return false
        // A handshake left behind by a dead manager still parses, so the pid is checked first. An
        // absent or exited process returns false without spending up to 4 s on a connect.
        if (ProcessHandle.of(info.pid).map { it.isAlive }.orElse(false).not()) return false
        return runCatching { request(ManagerAction.STATUS).ok }.getOrDefault(false)
    }

    /** The manager's current status, or null when it can't be reached. */
    fun status(): ManagerStatus? =
        runCatching { request(ManagerAction.STATUS).status }.getOrNull()

    /** Console output past [since], or null when it can't be reached. */
    fun console(since: Int): ManagerStatus? =
        runCatching { request(ManagerAction.CONSOLE, since = since).status }.getOrNull()

    fun command(text: String): ManagerResponse = request(ManagerAction.COMMAND, text)

    fun stop(): ManagerResponse = request(ManagerAction.STOP)

    fun kill(): ManagerResponse = request(ManagerAction.KILL)

    fun remap(): ManagerResponse = request(ManagerAction.REMAP)

    /** The last run record, or null when it is missing or unreadable. */
    fun lastRun(): LastRun? {
        val file = sessionDir.resolve(ManagerFiles.LAST_RUN)
        if (!Files.isRegularFile(file)) return null
        return runCatching { managerJson.decodeFromString(LastRun.serializer(), Files.readString(file)) }
            .getOrNull()
    }

    private fun request(action: ManagerAction, command: String? = null, since: Int = 0): ManagerResponse {
        // The handshake is reread on every call, so a restarted manager's new port and token are
        // picked up.
        val info = info() ?: throw java.io.IOException("The server manager isn't running")
        Socket().use { socket ->
            // The same 4 s cap applies to connecting and to waiting for the answer.
            socket.connect(
                InetSocketAddress(InetAddress.getLoopbackAddress(), info.port),
                TIMEOUT_MS
            )
            socket.soTimeout = TIMEOUT_MS
            val writer = socket.getOutputStream().bufferedWriter(Charsets.UTF_8)
            writer.write(
                managerJson.encodeToString(
                    ManagerRequest.serializer(),
                    ManagerRequest(info.token, action, command, since)
                )
            )
            writer.newLine()
            // The newline frames the request. Without the flush the buffered bytes may never
            // leave, and the read below would wait out the 4 s timeout.
            writer.flush()
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            // Null means the manager closed the connection without writing a line.
            val line = reader.readLine() ?: throw java.io.IOException("No answer from the manager")
            return managerJson.decodeFromString(ManagerResponse.serializer(), line)
        }
    }

    private companion object {
        const val TIMEOUT_MS = 4_000
    }
}
