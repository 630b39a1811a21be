package com.talsanix.core.hosting

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Properties
import java.util.UUID
import kotlinx.serialization.json.*

/**
 * Player administration. Builds the console commands for player actions, reads the player
 * lists vanilla writes to disk, and — for offline-mode whitelisting — writes entries with the
 * name-derived offline UUID.
 */
object PlayerAdmin {

    // The pattern is anchored, so no spaces or other characters can reach the console commands
    // built from the name.
    private val NAME = Regex("^[A-Za-z0-9_]{1,16}$")
    private val json = Json { ignoreUnknownKeys = true }

    fun validName(name: String) = NAME.matches(name)

    /** The console command for [action] on player [name]; rejects invalid names. */
    fun command(action: PlayerAction, name: String): String {
        require(validName(name)) { "Player names are 1–16 letters, digits or underscores." }
        return when (action) {
            PlayerAction.WHITELIST_ADD -> "whitelist add $name"
            PlayerAction.WHITELIST_REMOVE -> "whitelist remove $name"
            PlayerAction.OP -> "op $name"
            PlayerAction.DEOP -> "deop $name"
            PlayerAction.KICK -> "kick $name"
            PlayerAction.BAN -> "ban $name"
            PlayerAction.PARDON -> "pardon $name"
        }
    }

    /** Names in a player-list file, sorted. Missing or unreadable file = empty list. Reads the
     * `"name"` field of every entry, so it works for whitelist, ops and bans alike. */
    fun names(serverDir: Path, list: PlayerList): List<String> {
        val file = serverDir.resolve(list.file)
        if (!Files.isRegularFile(file)) return emptyList()
        // Malformed JSON, a non-array or a non-object entry empties the whole result, while
        // entries without a name are just skipped.
        return runCatching {
            json.parseToJsonElement(Files.readString(file)).jsonArray
                .mapNotNull { it.jsonObject["name"]?.jsonPrimitive?.contentOrNull }
        }.getOrDefault(emptyList()).sortedBy { it.lowercase() }
    }

    /** Whether the server runs offline-mode (`online-mode=false`). */
    fun offlineMode(serverDir: Path): Boolean = runCatching {
        val props = Properties()
        Files.newBufferedReader(serverDir.resolve("server.properties"))
            .use { props.load(it) }
        // A missing file, a missing key or any read error all count as online mode.
        props.getProperty("online-mode")?.trim().equals("false", ignoreCase = true)
    }.getOrDefault(false)

    /** Name-derived type-3 (MD5) UUID, the
     * `UUID.nameUUIDFromBytes("OfflinePlayer:" + name)` convention. */
    fun offlineUuid(name: String): UUID =
        UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray(Charsets.UTF_8))

    /** Adds or removes a whitelist entry with the name-derived UUID. Dedupes by name;
     * atomic rewrite. */
    fun setOfflineWhitelisted(serverDir: Path, name: String, listed: Boolean) {
        require(validName(name)) { "Player names are 1–16 letters, digits or underscores." }
        val file = serverDir.resolve(PlayerList.WHITELIST.file)
        // A missing or unparseable file is treated as empty, so the rewrite below replaces its
        // contents.
        val entries = runCatching {
            json.parseToJsonElement(Files.readString(file)).jsonArray.map { it.jsonObject }
        }.getOrDefault(emptyList())
        // Drops every entry matching case-insensitively, so adding an existing name replaces it
        // instead of duplicating it.
        val kept = entries.filterNot {
            it["name"]?.jsonPrimitive?.contentOrNull.equals(name, ignoreCase = true)
        }
        val result =
            if (listed) {
                // The caller's casing is stored and hashed as given, so "Steve" and "steve" get
                // different UUIDs.
                kept + JsonObject(
                    mapOf(
                        "uuid" to JsonPrimitive(offlineUuid(name).toString()),
                        "name" to JsonPrimitive(name),
                    ),
                )
            } else {
                kept
            }
        // The temp file sits beside the target so the move stays on one file system; ATOMIC_MOVE
        // throws where an atomic rename isn't supported.
        val temp = file.resolveSibling("${file.fileName}.tmp")
        Files.writeString(temp, Json { prettyPrint = true }.encodeToString(JsonArray.serializer(), JsonArray(result)))
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
