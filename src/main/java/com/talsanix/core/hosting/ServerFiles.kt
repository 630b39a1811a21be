package com.talsanix.core.hosting

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.createDirectories
import kotlin.io.path.isRegularFile
import kotlin.io.path.readLines
import kotlin.io.path.writeLines

/**
 * Read and write `server.properties` and `eula.txt`.
 *
 * Keys that are not set here are carried over untouched. Only the keys this
 * wizard answers are changed.
 */
object ServerFiles {

    /**
     * Where the world lives.
     */
    const val LEVEL_NAME = "world"

    private const val MOTD_MAX = 59

    /**
     * Brings `server.properties` in line with [options], leaving every other
     * key alone.
     */
    fun writeProperties(dir: Path, options: ServerOptions) {
        // buildMap keeps insertion order, so these keys are always appended to the file in this
        // order.
        val overriding = buildMap {
            // An offline-mode server always gets a whitelist.
            val whitelist = options.whitelist || !options.onlineMode
            put("level-name", LEVEL_NAME)
            put("server-port", options.port.toString())
            put("online-mode", options.onlineMode.toString())
            put("white-list", whitelist.toString())
            put("enforce-whitelist", whitelist.toString())
            put("max-players", options.maxPlayers.toString())
            put("motd", escape(options.motd))
            put("pvp", options.pvp.toString())
            put("view-distance", options.viewDistance.toString())
            // Extra listeners stay off.
            put("enable-rcon", "false")
            put("enable-query", "false")
            put("management-server-enabled", "false")
        }

        val file = dir.resolve("server.properties")
        val lines = if (file.isRegularFile()) {
            // Existing lines for keys set above are dropped, while comments and other keys stay.
            // The new values are then appended, so each such key appears exactly once.
            file.readLines().filterNot { line -> line.substringBefore('=').trim() in overriding.keys }
        } else {
            listOf("#Minecraft server properties (written by Fireout Client)")
        }

        write(file, lines + overriding.map { (key, value) -> "$key=$value" })
    }

    /**
     * The settings already in place, skipping blank lines and comments.
     */
    fun readProperties(dir: Path): Map<String, String> {
        val file = dir.resolve("server.properties")
        if (!file.isRegularFile()) return emptyMap()
        return file.readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") && '=' in it }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=') }
    }

    /**
     * Records the hoster's agreement to the Minecraft EULA, and refuses
     * without it.
     */
    fun writeEula(dir: Path, accepted: Boolean) {
        // Throws IllegalArgumentException before anything is written.
        require(accepted) { "Agree to the Minecraft EULA to host a server." }
        val file = dir.resolve("eula.txt")
        write(
            file,
            listOf(
                "#Agreed by the player in Fireout Client: https://aka.ms/MinecraftEULA",
                "eula=true",
            ),
        )
    }

    fun eulaAccepted(dir: Path): Boolean {
        val file = dir.resolve("eula.txt")
        // Only a line reading eula=true, apart from outer spaces, counts. "eula = true" does not.
        return file.isRegularFile() && file.readLines().any { it.trim() == "eula=true" }
    }

    /**
     * Cuts the value to [MOTD_MAX] characters, then keeps it on one line and
     * escapes backslashes, so a cut never leaves a lone trailing backslash.
     */
    private fun escape(text: String): String = text
        .take(MOTD_MAX)
        .replace("\\", "\\\\")
        .replace("\r", " ")
        .replace("\n", " ")

    private fun write(file: Path, lines: List<String>) {
        file.parent.createDirectories()
        // Writing a sibling temp file and moving it over the target means readers see the old file
        // or the whole new one, never a partial write.
        val temp = file.resolveSibling("${file.fileName}.tmp")
        temp.writeLines(lines)
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
