/*
 * Applies three one-time frame-rate config edits in an instance directory and returns the ids of
 * those that ran. Each edit goes through once, which skips edits whose marker exists, reads or
 * creates the JSON, applies a pure transform, atomically replaces the file and then writes the
 * marker. Both Dynamic FPS edits target the same file, and listOfNotNull evaluates them in order,
 * so the later edit reads the earlier one's output.
 */
package com.talsanix.core.content

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

object FrameCaps {

    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }

    private const val GNETUM_MAX = 125

    /** One-time uncap of Gnetum / Dynamic FPS frame caps; returns the ids of the changes applied. */
    fun removeOnce(gameDir: Path): List<String> = listOfNotNull(
        once(gameDir, "dynamic-fps", "config/dynamic_fps.json", createIfMissing = true) { root ->
            uncapDynamicFps(root)
        },
        once(gameDir, "gnetum", "config/gnetum.json", createIfMissing = false) { root ->
            root.set("maxFps", JsonPrimitive(GNETUM_MAX))
        },
        once(gameDir, "dynamic-fps-off", "config/dynamic_fps.json", createIfMissing = true) { root ->
            root.set("enabled", JsonPrimitive(false))
        },
    )

    /**
     * Returns the edit's name when applied, or null when skipped.
     */
    private fun once(gameDir: Path, name: String, relPath: String, createIfMissing: Boolean,
                     edit: (JsonObject) -> JsonObject): String? {
        val marker = gameDir.resolve(".fireout-uncapped-$name")
        if (Files.exists(marker)) return null
        val path = gameDir.resolve(relPath)
        val root = when {
            // Unparsable or non-object JSON yields null, so the edit is skipped with no marker and
            // is retried on a later call.
            Files.isRegularFile(path) -> runCatching { json.parseToJsonElement(Files.readString(path)).jsonObject }.getOrNull()
            createIfMissing -> JsonObject(emptyMap())
            else -> null
        } ?: return null
        // Needed when a missing file is being created under a config directory that does not exist
        // yet.
        Files.createDirectories(path.parent)
        val temp = path.resolveSibling("${path.fileName}.fireout")
        Files.writeString(temp, json.encodeToString(JsonObject.serializer(), edit(root)))
        Files.move(temp, path, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
            java.nio.file.StandardCopyOption.ATOMIC_MOVE)
        Files.writeString(marker, "done")
        return name
    }

    // Dynamic FPS: -1 means uncapped; applied to the hovered and unplugged states.
    private fun uncapDynamicFps(root: JsonObject): JsonObject {
        // A missing or non-object states value is treated as empty.
        val states = (root["states"] as? JsonObject) ?: JsonObject(emptyMap())
        val uncapped = mapOf(
            "frame_rate_target" to JsonPrimitive(-1),
            "enable_vsync" to JsonPrimitive(false),
        )
        // Defaults for keys a state may lack; existing values override them.
        val defaults = mapOf<String, JsonElement>(
            "volume_multipliers" to JsonObject(emptyMap()),
            "graphics_state" to JsonPrimitive("default"),
            "show_toasts" to JsonPrimitive(true),
            "run_garbage_collector" to JsonPrimitive(false),
        )
        // Only hovered and unplugged are rebuilt; other states pass through unchanged.
        val newStates = states + listOf("hovered", "unplugged").associateWith { state ->
            val existing = (states[state] as? JsonObject) ?: JsonObject(emptyMap())
            // Later maps win on shared keys: an existing frame_rate_target of 30 becomes -1, while
            // an existing graphics_state keeps its value over the default.
            JsonObject(defaults + existing + uncapped)
        }
        return root
            .set("uncap_menu_frame_rate", JsonPrimitive(true))
            .set("states", JsonObject(newStates))
    }

    /**
     * Builds a new object with the key added or replaced; the receiver is not modified.
     */
    private fun JsonObject.set(key: String, value: JsonElement) =
        JsonObject(this + (key to value))
}
