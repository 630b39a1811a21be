/*
 * Turns a Modrinth modpack archive into a download plan and installs it into a game folder. plan
 * reads only modrinth.index.json, picks the Minecraft version and loader from its dependencies,
 * and builds one checked FileTask per client-side file. install runs plan, gives the tasks to the
 * fetcher, then reopens the archive and copies the `overrides/` entries and then the
 * `client-overrides/` entries over the game folder with REPLACE_EXISTING. Because client-overrides
 * go second, they replace overrides that share a path.
 */
package com.talsanix.core.modrinth

import com.talsanix.core.model.Loader
import com.talsanix.core.model.VersionChoice
import com.talsanix.core.vanilla.FileFetcher
import com.talsanix.core.vanilla.FileTask
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Installs Modrinth modpacks (`.mrpack` files): downloads the files listed in the index through
 * [FileFetcher] and copies the `overrides/` and `client-overrides/` folders out of the archive,
 * after checking that every destination stays inside the game folder.
 */
class MrpackInstaller(private val fetcher: FileFetcher) {

    private val json = Json { ignoreUnknownKeys = true }

    /** Reads the index only, never the archive's overrides. */
    fun plan(mrpack: Path, gameDir: Path): PackPlan = ZipFile(mrpack.toFile()).use { zip ->
        val entry = zip.getEntry("modrinth.index.json")
            ?: error("Not a Modrinth modpack (no modrinth.index.json)")
        val index = json.parseToJsonElement(
            zip.getInputStream(entry).reader().readText()
        ).jsonObject

        val deps = index["dependencies"]?.jsonObject
            ?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap()
        val mc = deps["minecraft"] ?: error("The modpack doesn't say which Minecraft version it needs.")
        // Checks run in order and the first match wins. An index listing both neoforge and forge
        // gives NEOFORGE. Quilt is rejected only when none of the three loaders above is present,
        // and no loader at all gives a plain VersionChoice(mc).
        val choice = when {
            deps.containsKey("fabric-loader") -> VersionChoice(mc, Loader.FABRIC, deps["fabric-loader"])
            deps.containsKey("neoforge")      -> VersionChoice(mc, Loader.NEOFORGE, deps["neoforge"])
            deps.containsKey("forge")         -> VersionChoice(mc, Loader.FORGE, deps["forge"])
            deps.containsKey("quilt-loader")  -> error("Quilt modpacks aren't supported yet.")
            else                              -> VersionChoice(mc)
        }

        val files = index["files"]?.jsonArray.orEmpty().map { it.jsonObject }
            .filter { f ->
                val env = f["env"] as? JsonObject
                // Only an explicit client value of "unsupported" drops a file. A missing env
                // object or values such as "required" or "optional" keep it.
                env?.get("client")?.jsonPrimitive?.contentOrNull != "unsupported"
            }
            .map { f ->
                val path = f["path"]!!.jsonPrimitive.content
                // Normalizing collapses "..", so with gameDir /g the path "mods/../../etc/x"
                // becomes /etc/x and fails the check below. Path.startsWith compares whole name
                // elements, so /g2 is not inside /g.
                val target = gameDir.resolve(path).normalize()
                require(target.startsWith(gameDir.normalize())) { "The modpack tried to write outside its folder: $path" }
                // Only the first mirror is used. An empty downloads array makes first() throw, and
                // a missing path or downloads key makes !! throw.
                val url = f["downloads"]!!.jsonArray.first().jsonPrimitive.content
                val sha1 = f["hashes"]?.jsonObject?.get("sha1")?.jsonPrimitive?.contentOrNull
                require(url.startsWith("https://", true)) { "The modpack lists a download that isn't HTTPS: $path" }
                require(sha1 != null && sha1.matches(SHA1)) { "The modpack doesn't give a SHA-1 hash for $path" }
                // A missing or non-numeric fileSize counts as 0, so totalBytes can be smaller than
                // the real download.
                FileTask(url, target, sha1, f["fileSize"]?.jsonPrimitive?.longOrNull ?: 0)
            }

        PackPlan(
            name = index["name"]?.jsonPrimitive?.contentOrNull ?: "Modpack",
            version = choice,
            files = files,
            totalBytes = files.sumOf { it.size }
        )
    }

    /** Installs the plan and copies the `overrides/` and `client-overrides/` folders over the game directory. */
    fun install(mrpack: Path, gameDir: Path, onProgress: (done: Long, total: Long) -> Unit): PackPlan {
        // Calling plan first means every path, URL and hash check passes before any folder is
        // created or download starts. A bad index therefore writes nothing.
        val p = plan(mrpack, gameDir)
        Files.createDirectories(gameDir)
        fetcher.fetchAll(p.files, onProgress)
        ZipFile(mrpack.toFile()).use { zip ->
            listOf("overrides/", "client-overrides/").forEach { prefix ->
                copyOverrides(zip, prefix, gameDir)
            }
        }
        return p
    }

    /**
     * Checks that every entry's resolved destination stays inside the game folder
     * before copying it.
     */
    private fun copyOverrides(zip: ZipFile, prefix: String, gameDir: Path) {
        zip.entries().asSequence()
            .filter { !it.isDirectory && it.name.startsWith(prefix) }
            .forEach { entry ->
                val out = gameDir.resolve(entry.name.removePrefix(prefix)).normalize()
                // Override entries get the same containment check as indexed files, because entry
                // names come straight from the archive.
                require(out.startsWith(gameDir.normalize())) { "Unsafe path in modpack: ${entry.name}" }
                Files.createDirectories(out.parent)
                zip.getInputStream(entry).use { input ->
                    Files.copy(input, out, StandardCopyOption.REPLACE_EXISTING)
                }
            }
    }
}
