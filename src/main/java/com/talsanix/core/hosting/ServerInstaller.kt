/*
 * Installs a dedicated server in stages. install reads the version metadata through the vanilla
 * installer and fetches the vanilla jar with a hash-checked FileFetcher. For Fabric it then reuses
 * or downloads a launcher whose file name holds the game, loader and installer versions. Progress
 * is mapped onto fixed bands, so the bar only moves forward. The returned InstalledServer carries
 * the setup with the loader version actually used. Files are kept at their final names only once
 * they pass the size, hash or runnable-jar checks.
 */
package com.talsanix.core.hosting

import com.talsanix.core.catalog.CatalogUrls
import com.talsanix.core.catalog.VersionCatalog
import com.talsanix.core.install.Downloader
import com.talsanix.core.vanilla.FileFetcher
import com.talsanix.core.vanilla.FileTask
import com.talsanix.core.vanilla.VanillaInstaller
import com.talsanix.core.vanilla.VanillaInstaller.Companion.long
import com.talsanix.core.vanilla.VanillaInstaller.Companion.string
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.JarFile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Puts a dedicated server into a session's server folder.
 *
 * The vanilla server jar comes from the game's version metadata (the version manifest, then the
 * version json's `downloads.server`), read through [vanilla], and is kept as `server.jar`. A
 * Fabric server adds Fabric's server launcher beside it; the launcher runs `server.jar` from the
 * same folder, which is the name it looks for unless told otherwise.
 *
 * Fabric's launcher is built by the Fabric meta for one game, loader and installer version. The
 * loader is the setup's, or the [catalog]'s latest stable one; the installer is the first stable
 * one the meta lists.
 */
class ServerInstaller(
    private val downloader: Downloader,
    private val vanilla: VanillaInstaller,
    private val catalog: VersionCatalog,
    private val urls: CatalogUrls = CatalogUrls(),
    private val log: (String) -> Unit = { println(it) },
) {
    // No seed folders are given, so every file this fetcher places is downloaded, never copied
    // from another install.
    private val fetcher = FileFetcher(downloader, emptyList(), log = log)
    // Unknown keys are ignored, so extra fields in the installer list don't fail parsing.
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Installs the server for [setup] into [dir] and reports the jar to run. [onProgress] goes
     * from 0 to 1; most of it is the server jar's bytes.
     */
    fun install(dir: Path, setup: ServerSetup, onProgress: (Float) -> Unit = {}): InstalledServer {
        val version = setup.minecraftVersion
        onProgress(0f)
        Files.createDirectories(dir)

        // Metadata is read before any download, so an unknown version fails before any jar is
        // fetched.
        val versionJson = vanilla.readVersionJson(version)
        val javaComponent = vanilla.javaComponent(version)
        onProgress(METADATA_DONE)

        // For Fabric the jar's band ends at 0.9 to leave room for the launcher. With half the jar
        // done, Fabric shows 0.05 + 0.85 × 0.5 = 0.475, where vanilla shows 0.05 + 0.95 × 0.5 =
        // 0.525.
        val jarEnd = if (setup.loader == ServerLoader.FABRIC) SERVER_JAR_DONE_FABRIC else 1f
        val serverJar = installServerJar(versionJson, version, dir.resolve(SERVER_JAR)) { part ->
            onProgress(METADATA_DONE + (jarEnd - METADATA_DONE) * part)
        }

        val (launchJar, installed) = when (setup.loader) {
            ServerLoader.VANILLA -> serverJar to setup
            ServerLoader.FABRIC -> {
                // A blank loader version counts as unset. The chosen version is copied into the
                // returned setup, so the caller learns which loader was installed.
                val loader = setup.loaderVersion?.takeIf { it.isNotBlank() } ?: catalog.latestFabricLoader()
                installFabricLauncher(dir, version, loader) to setup.copy(loaderVersion = loader)
            }
        }
        onProgress(1f)
        return InstalledServer(
            dir = dir,
            launchJar = launchJar,
            javaComponent = javaComponent,
            setup = installed,
        )
    }

    /**
     * Fetches the vanilla server jar to [target], unless one with the published SHA-1 is already
     * there. A jar that doesn't match is deleted and the install fails.
     */
    private fun installServerJar(
        versionJson: JsonObject,
        version: String,
        target: Path,
        onPart: (Float) -> Unit,
    ): Path {
        // A missing server entry or url stops the install before anything is downloaded. A missing
        // size becomes 0, which the fetcher treats as unknown.
        val server = versionJson["downloads"]?.jsonObject?.get("server")?.jsonObject
            ?: error("Minecraft $version has no server download.")
        val url = server.string("url") ?: error("Minecraft $version's server download has no address.")
        val task = FileTask(url, target, server.string("sha1"), server.long("size") ?: 0)

        // The hashes are compared here too, so an old jar of the same size (another version's, or
        // a damaged one) is replaced rather than kept. The fetcher moves a download in only once
        // it matches, so a jar that doesn't is never left at the target.
        if (fetcher.needs(task, true)) {
            // Deleting first means a failed download leaves no stale jar behind at the target.
            Files.deleteIfExists(target)
            log("Downloading the Minecraft $version server from Mojang")
            // Only this one task is pending, so total is its size. A size of 0 gives total 0, and
            // the part stays unreported until the final onPart(1f).
            fetcher.fetchAll(listOf(task)) { done, total ->
                if (total > 0) onPart((done.toFloat() / total).coerceIn(0f, 1f))
            }
        }
        onPart(1f)
        return target
    }

    /**
     * Fabric's server launcher for [game] and [loader]. One already in [dir] is reused;
     * otherwise the meta is asked for its installer versions and the launcher is downloaded.
     */
    private fun installFabricLauncher(dir: Path, game: String, loader: String): Path {
        // A runnable launcher for the same game and loader is reused whatever installer version
        // built it, which skips the installer-list request.
        existingLauncher(dir, game, loader)?.let { return it }

        val installer = latestFabricInstaller(dir)
        val target = dir.resolve("${launcherPrefix(game, loader)}$installer.jar")
        // The path segments follow the loaders base in order; game 1.20.1, loader 0.15.0 and
        // installer 1.0.0 give <base>/1.20.1/0.15.0/1.0.0/server/jar.
        val url = "${urls.fabricLoaders.trimEnd('/')}/$game/$loader/$installer/server/jar"
        log("Downloading the Fabric $loader server launcher for Minecraft $game")
        // The meta publishes no checksum for the launcher, so it is only kept when it is a jar
        // that can be started with -jar; an error page saved under the jar's name is refused.
        fetcher.fetch(FileTask(url, target, null, 0))
        if (!isRunnableJar(target)) {
            Files.deleteIfExists(target)
            throw IOException("Fabric's server launcher for Minecraft $game (loader $loader) didn't download as a jar")
        }
        return target
    }

    // The folder listing is closed before the jars are opened. The first name-matching jar that
    // has a Main-Class wins, and since Files.list gives no fixed order, any one of several matches
    // may be picked.
    private fun existingLauncher(dir: Path, game: String, loader: String): Path? {
        val prefix = launcherPrefix(game, loader)
        return Files.list(dir).use { files ->
            files.filter { it.fileName.toString().let { name -> name.startsWith(prefix) && name.endsWith(".jar") } }
                .toList()
        }.firstOrNull(::isRunnableJar)
    }

    /** First stable installer in the Fabric meta's installer list (beside its loader list). */
    private fun latestFabricInstaller(dir: Path): String {
        // The installer list sits beside the loader list: a base ending in versions/loader becomes
        // the same path ending in versions/installer.
        val listUrl = urls.fabricLoaders.trimEnd('/').substringBeforeLast('/') + "/installer"
        // The list is saved in the server folder under a temporary name and removed in the finally
        // block, whether parsing succeeds or throws.
        val list = dir.resolve("fabric-installers.json.download")
        try {
            downloader.download(listUrl, list)
            // A leading byte-order mark is stripped before parsing. The first entry marked stable
            // wins, so the meta's list order decides the installer.
            return json.parseToJsonElement(Files.readString(list).removePrefix("\uFEFF")).jsonArray
                .map { it.jsonObject }
                .firstOrNull { it["stable"]?.jsonPrimitive?.booleanOrNull == true }
                ?.string("version")
                ?: error("Fabric has no stable installer listed")
        } finally {
            Files.deleteIfExists(list)
        }
    }

    // A file counts as runnable when it is a regular file that opens as a jar whose manifest names
    // a Main-Class. Any failure to open or read it counts as not runnable.
    private fun isRunnableJar(jar: Path): Boolean =
        Files.isRegularFile(jar) && runCatching {
            JarFile(jar.toFile()).use { it.manifest?.mainAttributes?.getValue("Main-Class") != null }
        }.getOrDefault(false)

    private companion object {
        /** The vanilla jar's name; Fabric's launcher runs the jar of this name beside it. */
        const val SERVER_JAR = "server.jar"

        // Share of the progress bar taken by the metadata, and where the vanilla jar ends when a
        // Fabric launcher still follows it.
        const val METADATA_DONE = 0.05f
        // The launcher step reports no progress of its own, so for Fabric the bar jumps from 0.9
        // to 1 when it finishes.
        const val SERVER_JAR_DONE_FABRIC = 0.9f

        /**
         * The meta names the launcher it builds `fabric-server-mc.<game>-loader.<loader>-launcher.<installer>.jar`;
         * this is that name up to the installer version.
         */
        fun launcherPrefix(game: String, loader: String) = "fabric-server-mc.$game-loader.$loader-launcher."
    }
}
