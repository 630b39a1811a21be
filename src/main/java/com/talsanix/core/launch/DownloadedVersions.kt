package com.talsanix.core.launch

import com.talsanix.core.model.Loader
import com.talsanix.core.model.VersionChoice
import com.talsanix.core.vanilla.OptiFineInstaller
import java.nio.file.Files
import kotlin.io.path.name

/**
 * Which (Minecraft, loader, loader version) combinations are already installed on disk and can launch with
 * no download. Detected by scanning the versions directory.
 */
class DownloadedVersions(private val layout: MinecraftLayout) {

    // Version ids present on disk with their `<id>/<id>.json` metadata, gathered once: one directory
    // listing instead of a filesystem probe per candidate. Empty if the directory cannot be listed.
    private val ids: Set<String> = runCatching {
        // use closes the directory stream. A missing or unlistable directory makes runCatching
        // fall back to an empty set.
        Files.list(layout.versionsDir).use { dirs ->
            dirs
                .filter { Files.isRegularFile(it.resolve("${it.name}.json")) }
                .map { it.name }
                .toList()
                .toSet()
        }
    }.getOrDefault(emptySet())

    fun isDownloaded(choice: VersionChoice): Boolean {
        val mc = choice.minecraft
        // Every loader, vanilla included, also needs the base game's metadata and jar.
        if (!hasGame(mc)) return false
        val build = choice.loaderVersion
        return when (choice.loader) {
            Loader.VANILLA -> true
            // Ignores loaderVersion: any installed Fabric build counts, e.g.
            // "fabric-loader-0.15.0-1.20.1" for minecraft "1.20.1".
            Loader.FABRIC -> ids.any { it.startsWith(FABRIC_PREFIX) && it.endsWith("-$mc") }
            Loader.FORGE -> build != null && "$mc-forge-$build" in ids
            // This id carries no Minecraft version.
            Loader.NEOFORGE -> build != null && "neoforge-$build" in ids
            // The id uses the edition derived from build, not build itself.
            Loader.OPTIFINE -> build != null && "$mc-OptiFine_${OptiFineInstaller.edition(build)}" in ids
        }
    }

    private fun hasGame(minecraft: String): Boolean =
        minecraft in ids && Files.isRegularFile(layout.versionJar(minecraft))

    private companion object {
        const val FABRIC_PREFIX = "fabric-loader-"
    }
}
