package com.talsanix.core.content

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Maps a preset to plain options.txt values; nothing like forcing fullscreen. */
object PresetOptions {
    const val PURE_FPS: String = "pure_fps"

    /** The maxFps value the presets write. */
    const val UNLIMITED: Int = 260

    /**
     * An unknown preset gives null, and applyIfNeeded then returns false.
     */
    fun optionsFor(preset: String): Map<String, String>? = when (preset) {
        "balanced" -> values(12, 10, 1, "1.0", true)
        "low_latency" -> values(10, 8, 2, "0.85", false)
        PURE_FPS -> values(8, 6, 2, "0.75", false) + mapOf(
            // Also cut the costlier visual families that have no direct FPS slider of their own.
            "graphicsPreset" to "\"custom\"",
            "ao" to "false",
            "entityShadows" to "false",
            "biomeBlendRadius" to "0",
            "cutoutLeaves" to "false",
            "improvedTransparency" to "false",
            "mipmapLevels" to "0",
            "weatherRadius" to "3",
            "chunkSectionFadeInTime" to "0.0",
        )
        "high_quality" -> values(16, 12, 0, "1.25", true)
        "low_spec" -> values(8, 6, 2, "0.8", false)
        else -> null
    }

    // Marker written to the game folder: the chosen preset, the values actually written and the marker's revision.
    @Serializable private data class Marker(
        val preset: String,
        val applied: Map<String, String>,
        // Keys added in a later revision are filled in even without proof that the user left them unchanged.
        val revision: Int = 1,
    )

    /** A key joins the preset-managed set only from the marker revision in which it was added. */
    private val ADDED_IN: Map<String, Int> = mapOf("inactivityFpsLimit" to 2)

    /** Also accepts the earlier one-line marker of the form `preset` or `preset@…`. */
    private fun legacyValues(marker: String): Map<String, String>? {
        val preset = marker.substringBefore('@')
        val vsync = preset == "balanced" || preset == "high_quality"
        val revisionOne = mapOf("enableVsync" to vsync.toString(),
            "maxFps" to if (preset == "low_latency") "144" else "120")
        /**
         * A marker without '@' gets the revision-one vsync and maxFps values, so those keys match
         * what was written back then and can still be updated.
         */
        return optionsFor(preset)?.let { current ->
            if (marker.contains('@')) current else current + revisionOne
        }
    }

    /**
     * Writes the preset's values to options.txt. With the same preset as in the marker it rewrites only missing
     * keys, keys added in a newer revision and values the user hasn't changed since the last write.
     * Returns whether options.txt actually changed.
     */
    fun applyIfNeeded(gameDir: Path, preset: String): Boolean {
        val wanted = optionsFor(preset) ?: return false
        val options = gameDir.resolve("options.txt")
        // Without options.txt nothing is written, not even the marker.
        if (!Files.isRegularFile(options)) return false
        val current = GameOptions.read(options)
        val markerFile = gameDir.resolve(MARKER)
        val marker = readMarker(markerFile)
        val changes = if (marker != null && marker.preset == preset)
            // A key is rewritten if it is missing, if it joined the preset in a revision newer
            // than the marker's (e.g. inactivityFpsLimit is 2 > 1), or if it still holds the
            // marker's value but that value differs from the wanted one.
            wanted.filter { (k, v) -> val addedLater = (ADDED_IN[k] ?: 1) > marker.revision
                // A value the user changed after the last write is left to them.
                current[k] == null || addedLater || (marker.applied[k] == current[k] && current[k] != v) }
        else wanted
        // GameOptions.update is only called when at least one key needs changing.
        val changed = changes.isNotEmpty() && GameOptions.update(options, changes)
        // After an actual write options.txt is read again; otherwise the original state will do.
        val after = if (changed) GameOptions.read(options) else current
        // Manage only what actually made it into options.txt.
        val managed = wanted.filter { after[it.key] == it.value }
        writeMarker(markerFile, Marker(preset, managed, REVISION)); return changed
    }

    private val json = Json { ignoreUnknownKeys = true }
    private fun readMarker(file: Path): Marker? = Files.isRegularFile(file).let {
        if (!it) return null; val raw = Files.readString(file).trim()
        // Unreadable JSON gives null, so the whole preset is applied as if it were a different
        // preset.
        if (raw.startsWith("{")) runCatching { json.decodeFromString<Marker>(raw) }.getOrNull()
        else legacyValues(raw)?.let { applied -> Marker(raw.substringBefore('@'), applied) }
    }
    private fun writeMarker(file: Path, marker: Marker) =
        Files.writeString(file, json.encodeToString(marker))

    private const val MARKER = ".fireout-preset"
    private const val REVISION = 2

    private fun values(
        render: Int,
        simulation: Int,
        particles: Int,
        entities: String,
        clouds: Boolean,
    ): Map<String, String> = mapOf(
        "renderDistance" to render.toString(),
        "simulationDistance" to simulation.toString(),
        "particles" to particles.toString(),
        "entityDistanceScaling" to entities,
        "renderClouds" to if (clouds) "\"true\"" else "\"false\"",
        "enableVsync" to "false",
        "maxFps" to UNLIMITED.toString(),
        "inactivityFpsLimit" to "\"minimized\"",
    )

}
