/*
 * Runs a hosting session by hand from the test classpath. It prepares a world and its server
 * files, starts the manager process, and waits for readiness. It then sends each stdin line as a
 * server command while printing console lines until the manager stops answering. ServerManagerTest
 * reuses prepareHosting and startManager.
 */
package com.talsanix.core.hosting.manager

import com.talsanix.core.backup.BackupService
import com.talsanix.core.hosting.HostedWorlds
import com.talsanix.core.hosting.ServerFiles
import com.talsanix.core.hosting.ServerOptions
import com.talsanix.core.nbt.Nbt
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread

// The README start (`mvn -q test-compile exec:exec`): plays the launcher's part, hosting a world
// under the server manager on the stand-in server (target/stand-in-server.jar), port mapping off.

internal val javaExe: Path = Path.of(System.getProperty("java.home"), "bin", "java")

/** Prepares a hosting session for [world] (a new world when null) and writes its server files. */
internal fun prepareHosting(root: Path, world: Path?): Pair<HostedWorlds, ManagerConfig> {
    // With no world given, a folder saves/New World is created holding only a gzipped level.dat.
    val folder = world ?: Files.createDirectories(root.resolve("saves/New World")).also {
        Nbt.write(it.resolve("level.dat"), mapOf("Data" to mapOf("LevelName" to "New World")), gzip = true)
    }
    val hosting = HostedWorlds(root.resolve("hosting"), BackupService(root.resolve("backups")))
    val id = hosting.prepare(folder).id
    // Binds port 0 on loopback to get a free port from the OS, then closes it so the server can
    // bind that port.
    val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    ServerFiles.writeProperties(hosting.serverDir(id), ServerOptions(port = port))
    ServerFiles.writeEula(hosting.serverDir(id), accepted = true)
    val jar = Path.of("target", "stand-in-server.jar").toAbsolutePath()
    // Port mapping is off, so the session works without any router.
    return hosting to ManagerConfig(root.resolve("hosting"), root.resolve("backups"), id, javaExe, jar, 64, port, mapPort = false)
}

/**
 * The manager runs from the current test classpath and is pointed at the session's folder.
 */
internal fun startManager(hosting: HostedWorlds, config: ManagerConfig) =
    ManagerLauncher.start(config, javaExe, System.getProperty("java.class.path"), hosting.sessionDir(config.sessionId))

fun main(args: Array<String>) {
    // The first non-blank argument names an existing world; otherwise a new one is made.
    val world = args.firstOrNull { it.isNotBlank() }?.let(Path::of)
    val (hosting, config) = prepareHosting(Files.createTempDirectory(Path.of("target").toAbsolutePath(), "hosting"), world)
    val client = startManager(hosting, config)
    // Waits while the manager reports not ready. A null status also ends the wait, because null ==
    // false is false.
    while (client.status()?.ready == false) Thread.sleep(100)
    println("Hosting on 127.0.0.1:${config.port}. Type server commands; `stop` ends it.")
    // A daemon thread, so reading stdin never keeps the JVM alive once main ends.
    thread(isDaemon = true) {
        generateSequence(::readLine).forEach { line ->
            val answer = runCatching { client.command(line) }.getOrElse { ManagerResponse(false, it.message) }
            if (!answer.ok) println("! ${answer.error}")
        }
    }
    var since = 0
    var last: String? = null
    while (true) {
        // A null answer means the manager is gone. since moves to nextLine, so each line prints
        // once.
        val status = client.console(since) ?: break
        status.lines.forEach { println(it.text); last = it.text }
        since = status.nextLine
        Thread.sleep(200)
    }
    val run = client.lastRun()
    // Prints the tail lines after the last one already shown; when last isn't in the tail,
    // lastIndexOf gives -1 and the whole tail prints.
    run?.tail?.let { it.drop(it.lastIndexOf(last) + 1).forEach(::println) }
    println("Last run: exit ${run?.exitCode}, clean ${run?.clean}. Session: ${hosting.session(config.sessionId).state}")
}
