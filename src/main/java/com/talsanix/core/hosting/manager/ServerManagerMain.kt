/*
 * Parses `key=value` arguments into a ManagerConfig, runs a ServerManager with it, and ends the
 * process with status 0 or 1. A missing required key or a non-numeric number throws here, before
 * the manager starts.
 */
package com.talsanix.core.hosting.manager

import java.nio.file.Path

/** JVM entry point for the server manager process; arguments are `key=value` pairs. */
object ServerManagerMain {
    @JvmStatic
    fun main(args: Array<String>) {
        // Splits each argument at its first '=', so "a=b=c" maps a to "b=c". With a duplicate key
        // the last one wins, e.g. port=1 port=2 gives port 2.
        val params = args.associate { it.substringBefore('=') to it.substringAfter('=') }
        val config = ManagerConfig(
            hostingRoot = Path.of(params.getValue("hosting")),
            backupsDir = Path.of(params.getValue("backups")),
            sessionId = params.getValue("session"),
            javaExe = Path.of(params.getValue("java")),
            launchJar = Path.of(params.getValue("jar")),
            memoryMb = params.getValue("memory").toInt(),
            port = params.getValue("port").toInt(),
            mapPort = params["map"] == "true",
            stopTimeoutMs = params.getValue("stopTimeout").toLong(),
            playitExe = params["playit"]?.takeIf { it.isNotBlank() }?.let(Path::of),
            playitSecret = params["playitSecret"]?.takeIf { it.isNotBlank() }?.let(Path::of),
        )
        // Any exception from run is printed and counts as 1.
        val code = runCatching { ServerManager(config).run() }
            .onFailure { it.printStackTrace() }
            .getOrDefault(1)
        // Always end the JVM here, flushing stdout first.
        System.out.flush()
        // halt skips shutdown hooks; every nonzero code, e.g. 3, exits as 1.
        Runtime.getRuntime().halt(if (code == 0) 0 else 1)
    }
}
