package com.talsanix.core.hosting.manager

import java.nio.file.Path

/**
 * What the manager needs to supervise one server.
 *
 * @param hostingRoot the hosting root folder
 * @param backupsDir where session backups go
 * @param sessionId the identifier of the session
 * @param javaExe the Java executable to run the launch jar with
 * @param launchJar the jar to run
 * @param memoryMb JVM heap in megabytes
 * @param port the server's own port
 * @param mapPort whether the port should be mapped automatically
 * @param stopTimeoutMs how long to wait for the server to stop
 * @param playitExe Playit.gg agent binary, or null when tunneling isn't wanted
 * @param playitSecret the tunnel secret file, or null
 */
data class ManagerConfig(
    val hostingRoot: Path,
    val backupsDir: Path,
    val sessionId: String,
    val javaExe: Path,
    val launchJar: Path,
    val memoryMb: Int,
    val port: Int,
    val mapPort: Boolean,
    val stopTimeoutMs: Long = DEFAULT_STOP_TIMEOUT_MS,
    val playitExe: Path? = null,
    val playitSecret: Path? = null
) {
    companion object {
        /**
         * 120_000 ms is two minutes. It applies whenever a config is built without an explicit
         * stopTimeoutMs; copy() keeps whatever value the source config held.
         */
        const val DEFAULT_STOP_TIMEOUT_MS = 120_000L
    }
}
