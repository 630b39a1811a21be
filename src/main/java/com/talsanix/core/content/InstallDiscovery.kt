/*
 * Scans fixed launcher layouts under an app-data folder and a home folder and turns each install
 * found into a DiscoveredInstall holding a name, source label, folder, optional game and loader
 * version, and world and mod counts. scan runs the official, Prism, CurseForge and Modrinth App
 * probes in that order and joins their results, with the official probe giving at most one entry.
 * Versions come from each launcher's own metadata files. A missing or unreadable file falls back
 * to a null version or the folder name rather than an error. All entries go through entry, which
 * hands counting to InstanceFolders.
 */
package com.talsanix.core.content

import com.talsanix.core.model.Loader
import com.talsanix.core.model.VersionChoice
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Finds existing Minecraft installs (official launcher folder, Prism Launcher,
 * CurseForge and Modrinth App) under the given app-data and home folders.
 */
class InstallDiscovery(
    private val appData: Path,
    private val userHome: Path,
) {
    fun scan(): List<DiscoveredInstall> = buildList {
        official()?.let(::add)
        addAll(prism())
        addAll(curseforge())
        addAll(modrinthApp())
    }

    private fun official(): DiscoveredInstall? {
        // .minecraft is tried before minecraft, and the first with a versions directory wins; if
        // neither has one there is no official entry.
        val dir = listOf(".minecraft", "minecraft")
            .map(appData::resolve)
            .firstOrNull { Files.isDirectory(it.resolve("versions")) }
            ?: return null
        // A listing failure only leaves the version null; the entry is still returned.
        val latest = runCatching {
            Files.list(dir.resolve("versions")).use {
                // Parts compare as numbers, with missing parts counting as 0, so 1.20.10 beats
                // 1.20.9 and 1.20 ties 1.20.0.
                it.filter { v -> v.isRelease() }
                    .map { v -> v.fileName.toString() }
                    .toList()
                    .maxWithOrNull(
                        compareBy<String>({ v -> v.part(0) }, { v -> v.part(1) }, { v -> v.part(2) }),
                    )
            }
        }.getOrNull()
        return dir.entry(name = "Minecraft Launcher folder", source = "Official launcher", version = latest?.let { VersionChoice(it) })
    }

    private fun prism(): List<DiscoveredInstall> {
        val root = appData.resolve("PrismLauncher").resolve("instances")
        return root.children().mapNotNull { inst ->
            val dir = listOf(inst.resolve(".minecraft"), inst.resolve("minecraft")).firstOrNull { Files.isDirectory(it) } ?: return@mapNotNull null
            val pack = inst.resolve("mmc-pack.json").readJson()
            val parts = pack?.get("components")?.jsonArray?.map { it.jsonObject }.orEmpty()
            // Gives the version of the first component whose uid matches.
            fun ver(uid: String) = parts.firstOrNull { it.str("uid") == uid }?.str("version")
            val mc = ver("net.minecraft")
            val choice = mc?.let {
                // Fabric is checked first, then NeoForge, then Forge, so a pack listing several
                // loaders reports only the first found; without a net.minecraft component there is
                // no version at all.
                when {
                    ver("net.fabricmc.fabric-loader") != null -> VersionChoice(it, Loader.FABRIC, ver("net.fabricmc.fabric-loader"))
                    ver("net.neoforged") != null -> VersionChoice(it, Loader.NEOFORGE, ver("net.neoforged"))
                    ver("net.minecraftforge") != null -> VersionChoice(it, Loader.FORGE, ver("net.minecraftforge"))
                    else -> VersionChoice(it)
                }
            }
            // Uses the first "name=" line, so name=My Pack gives "My Pack"; otherwise the folder
            // name.
            val name = inst.resolve("instance.cfg").readText()
                ?.lineSequence()?.firstOrNull { it.startsWith("name=") }?.removePrefix("name=")
                ?: inst.fileName.toString()
            dir.entry(name = name, source = "Prism Launcher", version = choice)
        }
    }

    private fun curseforge(): List<DiscoveredInstall> {
        val root = userHome.resolve("curseforge").resolve("minecraft").resolve("Instances")
        // Every subfolder becomes an entry, even with no metadata file, and the entry points at
        // the instance folder itself.
        return root.children().map { inst ->
            val meta = inst.resolve("minecraftinstance.json").readJson()
            val mc = meta?.str("gameVersion")
            // A missing or non-object baseModLoader, or one without a string name, becomes "" and
            // matches no loader prefix.
            val base = meta?.get("baseModLoader")?.let { runCatching { it.jsonObject.str("name") }.getOrNull() } ?: ""
            val choice = mc?.let {
                when {
                    base.startsWith("forge-") -> VersionChoice(it, Loader.FORGE, base.removePrefix("forge-"))
                    base.startsWith("neoforge-") -> VersionChoice(it, Loader.NEOFORGE, base.removePrefix("neoforge-"))
                    // Only text up to the next dash is kept, so "fabric-0.15.7-1.20.1" gives
                    // loader version 0.15.7.
                    base.startsWith("fabric-") -> VersionChoice(it, Loader.FABRIC, base.removePrefix("fabric-").substringBefore('-'))
                    else -> VersionChoice(it)
                }
            }
            inst.entry(name = meta?.str("name") ?: inst.fileName.toString(), source = "CurseForge", version = choice)
        }
    }

    /**
     * Profiles are listed by folder name with no version read.
     */
    private fun modrinthApp(): List<DiscoveredInstall> =
        appData.resolve("ModrinthApp").resolve("profiles").children().map { inst ->
            inst.entry(name = inst.fileName.toString(), source = "Modrinth App", version = null)
        }

    private fun Path.entry(name: String, source: String, version: VersionChoice?): DiscoveredInstall {
        val f = InstanceFolders(this)
        return DiscoveredInstall(name, source, this, version, f.worldCount(), f.modCount())
    }

    // A version folder counts as a release if it holds "<name>.json" and its name looks like 1.20 or 1.20.1.
    private fun Path.isRelease(): Boolean =
        Files.isRegularFile(resolve("$fileName.json")) && RELEASE_ID.matches(fileName.toString())

    /**
     * Only subdirectories are returned; a missing folder or listing error gives an empty list.
     */
    private fun Path.children(): List<Path> =
        if (!Files.isDirectory(this)) emptyList()
        else runCatching { Files.list(this).use { s -> s.filter { Files.isDirectory(it) }.toList() } }.getOrDefault(emptyList())

    private fun Path.readJson(): JsonObject? =
        readText()?.let { text -> runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() }

    private fun Path.readText(): String? =
        if (!Files.isRegularFile(this)) null else runCatching { Files.readString(this) }.getOrNull()

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Null for absent keys, JSON null, or non-primitive values, whose jsonPrimitive access throws
     * and is caught.
     */
    private fun JsonObject.str(key: String) =
        runCatching { this[key]?.jsonPrimitive?.contentOrNull }.getOrNull()

    /**
     * Missing or non-numeric parts become 0, e.g. "1.20".part(2) is 0.
     */
    private fun String.part(i: Int) = split('.').getOrNull(i)?.toIntOrNull() ?: 0

    private companion object {
        /**
         * Must match the whole name, so "1.20.1-pre1" is not a release.
         */
        val RELEASE_ID = Regex("\\d+\\.\\d+(\\.\\d+)?")
    }
}
