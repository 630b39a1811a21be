/*
 * Turns off Sodium Extra's FPS display in an instance's config a single time. A marker file in the
 * game directory records that the change was made, so later calls leave the setting alone.
 */
package com.talsanix.core.content

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

object FpsCounter {

    private const val MARKER = ".fireout-sodium-fps-hidden"
    private const val CONFIG = "config/sodium-extra-options.json"

    /** Hides Sodium Extra's FPS display once for a given instance directory. */
    fun hideOnce(gameDir: Path): Boolean {
        val marker = gameDir.resolve(MARKER)
        val config = gameDir.resolve(CONFIG)
        // Returns false without writing anything when the marker exists or the config is absent;
        // no marker is written in that case, so a later call can still apply the change.
        if (Files.exists(marker) || !Files.isRegularFile(config)) return false

        val root = Json.parseToJsonElement(Files.readString(config)).jsonObject
        val extra = root["extra_settings"]?.jsonObject ?: JsonObject(emptyMap())
        val updated = JsonObject(root + ("extra_settings" to JsonObject(
            extra + ("show_fps" to JsonPrimitive(false))
        )))
        // Writes a sibling temp file and atomically moves it over the config, so the config is not
        // left half written.
        val temp = config.resolveSibling("${config.fileName}.fireout")
        Files.writeString(
            temp,
            Json { prettyPrint = true }.encodeToString(JsonObject.serializer(), updated)
        )
        Files.move(temp, config, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
            java.nio.file.StandardCopyOption.ATOMIC_MOVE)
        Files.writeString(marker, "off")
        // True unless show_fps was already false; a missing key counts as a change.
        return extra["show_fps"]?.toString() != "false"
    }
}
