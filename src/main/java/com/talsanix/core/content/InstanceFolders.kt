package com.talsanix.core.content

import java.nio.file.Files
import java.nio.file.Path

/**
 * Paths of an instance's content folders (mods, resource packs, shader packs,
 * worlds, screenshots, config) and counts of their entries.
 */
class InstanceFolders(val gameDir: Path) {

    val mods: Path = gameDir.resolve("mods")
    val resourcePacks: Path = gameDir.resolve("resourcepacks")
    val shaderPacks: Path = gameDir.resolve("shaderpacks")
    val saves: Path = gameDir.resolve("saves")
    val screenshots: Path = gameDir.resolve("screenshots")
    val serversDat: Path = gameDir.resolve("servers.dat")
    val options: Path = gameDir.resolve("options.txt")
    val config: Path = gameDir.resolve("config")

    /**
     * Disabled mods (".jar.disabled") count too; this check is case-sensitive.
     */
    fun modCount(): Int = count(mods) { it.fileName.toString().let { n -> n.endsWith(".jar") || n.endsWith(".jar.disabled") } }
    /**
     * Only entries holding a level.dat count as worlds.
     */
    fun worldCount(): Int = count(saves) { Files.isRegularFile(it.resolve("level.dat")) }
    /**
     * Lowercased so ".PNG" files also count.
     */
    fun screenshotCount(): Int = count(screenshots) { it.fileName.toString().lowercase().endsWith(".png") }
    /**
     * Packs may be unpacked folders or .zip archives.
     */
    fun resourcePackCount(): Int = count(resourcePacks) { Files.isDirectory(it) || it.fileName.toString().endsWith(".zip") }
    fun shaderPackCount(): Int = count(shaderPacks) { Files.isDirectory(it) || it.fileName.toString().endsWith(".zip") }

    /** Counts the direct entries of [dir] matching [pred]; 0 if missing or unreadable. */
    private fun count(dir: Path, pred: (Path) -> Boolean): Int =
        if (!Files.isDirectory(dir)) 0 else runCatching {
            // use() closes the directory stream; the Long count is narrowed to Int.
            Files.list(dir).use { s -> (s.filter(pred).count().toInt()) }
        }.getOrDefault(0)
}
