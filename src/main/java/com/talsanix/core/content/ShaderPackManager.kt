/*
 * Lists, switches and installs shader packs in the game directory's shaderpacks folder for the
 * Iris or OptiFine loader. The active pack is a key in a loader-specific key=value config file:
 * props reads that file and setProps rewrites it. list relies on activeName to flag the current
 * pack and sort it first. import checks that a zip or folder looks like a pack before copying it
 * in, and it refuses an existing name.
 */
package com.talsanix.core.content

import com.talsanix.core.worlds.WorldService
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

/**
 * Manages shader packs for Iris (Fabric) or OptiFine. Switching a pack means
 * rewriting that loader's `shaderPack` key in its config.
 * The caller must know which loader applies (see `ShaderLoader`).
 */
class ShaderPackManager(private val gameDir: Path) {
    private val dir = gameDir.resolve("shaderpacks")
    private val irisConfig = gameDir.resolve("config").resolve("iris.properties")
    private val optifineConfig = gameDir.resolve("optionsshaders.txt")

    fun list(loader: ShaderLoader): List<ShaderPack> {
        if (!dir.isDirectory()) return emptyList()
        val active = activeName(loader)
        // Only directories and names ending in .zip count as packs. The stream from Files.list is
        // closed by use once filtering is done.
        return Files.list(dir).use {
            it.filter { p -> p.isDirectory() || p.fileName.toString().endsWith(".zip") }.toList()
        }.map { p ->
            ShaderPack(
                p,
                p.fileName.toString().removeSuffix(".zip"),
                p.fileName.toString() == active,
                if (p.isDirectory()) WorldService.sizeOf(p) else Files.size(p),
            )
        }.sortedWith(compareByDescending<ShaderPack> { it.active }.thenBy { it.name.lowercase() })
    }

    fun activeName(loader: ShaderLoader): String? = when (loader) {
        // For Iris, a pack counts as active unless enableShaders is exactly "false", so a missing
        // enableShaders key is treated as enabled.
        ShaderLoader.IRIS ->
            props(irisConfig)["shaderPack"]?.takeIf { props(irisConfig)["enableShaders"] != "false" }
        // OptiFine uses "OFF" and "(internal)" to mean no external pack, so both map to null. list
        // compares this value to the full file name, including ".zip".
        ShaderLoader.OPTIFINE ->
            props(optifineConfig)["shaderPack"]?.takeIf { it != "OFF" && it != "(internal)" }
        ShaderLoader.NONE -> null
    }

    /** Activate a pack, or pass null to turn shaders off. */
    fun activate(pack: ShaderPack?, loader: ShaderLoader) {
        when (loader) {
            // Turning shaders off under Iris writes an empty shaderPack and sets
            // enableShaders=false.
            ShaderLoader.IRIS -> setProps(
                irisConfig,
                mapOf(
                    "shaderPack" to (pack?.path?.fileName?.toString().orEmpty()),
                    "enableShaders" to (pack != null).toString(),
                ),
            )
            ShaderLoader.OPTIFINE -> setProps(
                optifineConfig,
                mapOf("shaderPack" to (pack?.path?.fileName?.toString() ?: "OFF")),
            )
            // error throws IllegalStateException, so callers must handle profiles that have no
            // shader loader.
            ShaderLoader.NONE -> error("This profile has no shader loader. Use Iris (Fabric) or OptiFine.")
        }
    }

    /** Copy a shader pack (zip or folder) into shaderpacks. */
    fun import(source: Path): Path {
        val isShader = source.fileName.toString().endsWith(".zip") || source.isDirectory()
        require(isShader) { "Shader packs are .zip files or folders." }
        // A shader folder has a shaders/ subfolder; a zip is checked loosely for a shaders/ entry anywhere.
        val looksLikePack = source.resolve("shaders").isDirectory() ||
            runCatching {
                // For a folder or an unreadable zip, ZipFile throws and runCatching turns that
                // into false.
                ZipFile(source.toFile()).use { z ->
                    z.entries().asSequence().any { it.name.startsWith("shaders/") || it.name.contains("/shaders/") }
                }
            }.getOrDefault(false)
        require(looksLikePack) { "That doesn't look like a shader pack (no shaders folder inside)." }

        dir.createDirectories()
        val target = dir.resolve(source.fileName.toString())
        // A pack with the same file name is never overwritten.
        require(!target.exists()) { "A shader pack named ${source.fileName} is already installed." }
        return if (source.isDirectory()) copyDir(source, target) else Files.copy(source, target)
    }

    // Reads `key=value` lines, skipping `#` comments.
    private fun props(file: Path): Map<String, String> {
        if (!file.isRegularFile()) return emptyMap()
        // Keys and values are trimmed. If a key repeats, associate keeps the last value.
        return Files.readAllLines(file)
            .filter { '=' in it && !it.startsWith("#") }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
    }

    /** Update/insert keys while preserving the rest of the file; backs up the original first. */
    private fun setProps(file: Path, values: Map<String, String>) {
        val lines = if (file.isRegularFile()) Files.readAllLines(file).toMutableList() else mutableListOf()
        // Writes a backup such as iris.properties.ad-backup, which each call replaces.
        if (file.isRegularFile()) Files.copy(file, file.resolveSibling("${file.fileName}.ad-backup"), StandardCopyOption.REPLACE_EXISTING)
        val remaining = values.toMutableMap()
        for (i in lines.indices) {
            val key = lines[i].substringBefore('=').trim()
            // remove returns the value only for the first line with the key, so later duplicate
            // lines stay unchanged.
            remaining.remove(key)?.let { lines[i] = "$key=$it" }
        }
        // Keys not already in the file are appended. Against a missing Iris config, activation
        // writes both keys as new lines.
        remaining.forEach { (k, v) -> lines += "$k=$v" }
        file.parent.createDirectories()
        Files.write(file, lines)
    }
}
