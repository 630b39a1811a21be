/*
 * Turns an installed version and a launch target into a LaunchPlan: the Java path, one argument
 * list and the working directory. build resolves the version chain from child to base, extracts
 * natives and copies assets as side effects, then fills a map of placeholder values. Arguments are
 * gathered from the base json first, filled through the companion's fill, and quick-join flags are
 * added last. The companion evaluates argument rules and handles placeholder substitution.
 */
package com.talsanix.core.launch

import com.talsanix.core.model.LauncherConstants
import com.talsanix.core.platform.HostPlatform
import com.talsanix.core.servers.ServerPing
import com.talsanix.core.vanilla.VanillaInstaller
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.zip.ZipFile
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.isRegularFile
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Builds the launch plan for an installed version: resolves the classpath,
 * extracts natives, prepares assets, fills placeholders and assembles the
 * JVM and game argument lists.
 */
class LaunchCommandBuilder(
    private val layout: MinecraftLayout,
    private val platform: HostPlatform = HostPlatform.current,
) {
    /**
     * Shares this builder's layout and platform, so the version chain and the classpath are read
     * from the same directories.
     */
    private val resolver = ClasspathResolver(layout, platform)

    fun build(target: LaunchTarget): LaunchPlan {
        // Each pair holds a version json in its second slot; the list runs from the requested
        // child version down to its base.
        val chain = resolver.versionChain(target.versionId)
        require(chain.isNotEmpty()) { "Version file for ${target.versionId} is missing." }
        val jsons = chain.map { it.second }
        val root = jsons.last() // the base version json
        val gameDir = Path.of(target.profile.gameDir).also { it.createDirectories() }

        // The search runs child-first, so a child's mainClass overrides the base's.
        val mainClass = jsons.firstNotNullOfOrNull { str(it, "mainClass") }
            ?: error("No main class for ${target.versionId}")
        val classpath = resolver.buildClasspath(target.versionId, target.leadingJar, target.skipLibraryPath)
        val nativesDir = layout.versionsDir.resolve(target.versionId).resolve("natives")
        // Runs before any argument is built so that natives_directory points at extracted files.
        extractNatives(jsons, nativesDir)
        val assets = prepareAssets(root, gameDir)

        val online = target.credentials
        val values = buildMap {
            put("auth_player_name", target.account.username)
            put("version_name", target.versionId)
            put("game_directory", gameDir.toString())
            put("assets_root", layout.assetsDir.toString())
            put("game_assets", assets.gameAssets.toString())
            put("assets_index_name", assets.indexId)
            // Without credentials, the UUID comes from the username alone, so the same name always
            // gets the same UUID.
            put("auth_uuid", online?.uuid ?: offlineUuid(target.account.username))
            put("auth_access_token", online?.accessToken ?: "0")
            put("auth_session", if (online != null) "token:${online.accessToken}:${online.uuid}" else "0")
            put("clientid", online?.clientId ?: "0")
            put("auth_xuid", online?.xuid ?: "0")
            put("user_type", if (online != null) "msa" else "legacy")
            put("user_properties", "{}")
            // Child type first, then base, then the launcher default.
            put("version_type", str(jsons.first(), "type") ?: str(root, "type") ?: LauncherConstants.DefaultVersionType)
            put("resolution_width", target.profile.resolution.width.toString())
            put("resolution_height", target.profile.resolution.height.toString())
            put("natives_directory", nativesDir.toString())
            put("launcher_name", LAUNCHER_NAME)
            put("launcher_version", LauncherConstants.LauncherVersion)
            put("classpath", classpath.joinToString(platform.classpathSeparator))
            put("classpath_separator", platform.classpathSeparator)
            put("library_directory", layout.librariesDir.toString())
        }

        // Arguments are collected from the base version up to the child.
        val (versionJvm, gameArgs) = versionArguments(jsons, platform)
        val logging = loggingArgument(root)

        val jvm = buildList {
            add("-Xms${target.profile.minMemoryMb}M")
            add("-Xmx${target.profile.maxMemoryMb}M")
            // The macOS thread flag is added only when the version's filled JVM arguments do not
            // already include it, so it never appears twice.
            if (platform.isMac() && MAC_FIRST_THREAD !in fill(versionJvm, values)) {
                add(MAC_FIRST_THREAD)
            }
            addAll(target.profile.jvmArgs)
            logging?.let { add(it) }
            addAll(fill(versionJvm, values))
        }

        // Quick-join flags go after the filled game arguments and are not themselves
        // placeholder-filled.
        val quickPlay = joinArguments(target.joinServer, jsons) + worldArguments(target.joinWorld, jsons)
        val javaPath = target.profile.javaPath ?: target.javaPath

        return LaunchPlan(
            javaPath,
            jvm + mainClass + fill(gameArgs, values) + quickPlay,
            gameDir.toString(),
            outputFile = target.outputFile,
        )
    }

    /**
     * indexId fills assets_index_name and gameAssets fills game_assets.
     */
    private data class AssetSetup(val indexId: String, val gameAssets: Path)

    /**
     * Modern versions carry an "arguments" object. JVM and game lists are each flattened from base
     * to child, so a child's entries follow the base's.
     */
    private fun versionArguments(chain: List<JsonObject>, platform: HostPlatform): Pair<List<String>, List<String>> {
        val modern = chain.any { it["arguments"] != null }
        val hasJvmArguments = chain.any { it["arguments"]?.jsonObject?.get("jvm") != null }
        val versionJvm =
            if (hasJvmArguments) {
                // base first, child overrides/extends.
                chain.reversed().flatMap { json ->
                    json["arguments"]?.jsonObject?.get("jvm")?.jsonArray
                        ?.flatMap { values(it, platform) } ?: emptyList()
                }
            } else {
                // Old format: default JVM arguments.
                listOf("-Djava.library.path=\${natives_directory}", "-cp", "\${classpath}")
            }
        /**
         * Legacy jsons carry a single space-separated string, taken from the first json that has
         * one, child first, with explicit width and height flags appended.
         */
        val gameArgs =
            if (!modern) {
                val legacy = chain.firstNotNullOfOrNull { str(it, "minecraftArguments") }.orEmpty()
                legacy.split(' ').filter { it.isNotBlank() } + listOf(
                    "--width",
                    "\${resolution_width}",
                    "--height",
                    "\${resolution_height}",
                )
            } else {
                chain.reversed().flatMap { json ->
                    json["arguments"]?.jsonObject?.get("game")?.jsonArray
                        ?.flatMap { values(it, platform) } ?: emptyList()
                }
            }
        return versionJvm to gameArgs
    }

    /**
     * Assets are referenced by the game directly or through a copied
     * `virtual/<id>` or `<gameDir>/resources` tree.
     */
    private fun prepareAssets(root: JsonObject, gameDir: Path): AssetSetup {
        // Falls back from assetIndex.id to the "assets" field and then to "legacy". That id names
        // both the index file and the virtual directory.
        val indexId = root["assetIndex"]?.jsonObject?.let { str(it, "id") }
            ?: str(root, "assets") ?: "legacy"
        val indexFile = layout.assetsDir.resolve("indexes").resolve("$indexId.json")
        val virtualDir = layout.assetsDir.resolve("virtual").resolve(indexId)
        // A missing index file acts like an empty index, which is neither virtual nor mapped, so
        // assetsDir is returned unchanged.
        val index = if (indexFile.isRegularFile()) VanillaInstaller.parse(indexFile) else JsonObject(emptyMap())
        val virtual = index["virtual"]?.jsonPrimitive?.booleanOrNull == true
        val toResources = index["map_to_resources"]?.jsonPrimitive?.booleanOrNull == true
        // Plain indexes use the shared hashed store as-is, and nothing is copied.
        if (!virtual && !toResources) return AssetSetup(indexId, layout.assetsDir)

        val destination = if (toResources) gameDir.resolve("resources") else virtualDir
        val base = destination.normalize()
        index["objects"]?.jsonObject?.forEach { (name, value) ->
            val hash = str(value.jsonObject, "hash") ?: return@forEach
            // Objects are stored by hash under a two-character prefix directory, so a hash
            // starting "3f" lives in objects/3f/<hash>.
            val source = layout.assetsDir.resolve("objects").resolve(hash.take(2)).resolve(hash)
            val out = base.resolve(name).normalize()
            // Skips names that normalize outside the destination or onto the destination itself.
            if (!out.startsWith(base) || out == base) return@forEach
            // Copies only when the source exists and the target is absent or differs in size, so
            // repeat launches mostly skip copying.
            if (source.isRegularFile() && (!out.exists() || out.fileSize() != source.fileSize())) {
                out.parent.createDirectories()
                source.copyTo(out, overwrite = true)
            }
        }
        // When map_to_resources is set without virtual, the game reads from the resources tree,
        // and game_assets stays the shared assets root.
        return AssetSetup(indexId, if (virtual) virtualDir else layout.assetsDir)
    }

    /** Extracts the native libraries allowed on this platform into [nativesDir]. */
    private fun extractNatives(chain: List<JsonObject>, nativesDir: Path) {
        // Every json in the chain is scanned, so natives declared by the child and by the base
        // both end up in one directory.
        nativesDir.createDirectories()
        chain.forEach { json ->
            json["libraries"]?.jsonArray?.map { it.jsonObject }?.forEach { library ->
                if (!VanillaInstaller.rulesAllow(library["rules"] as? JsonArray, platform)) return@forEach
                val path = VanillaInstaller.nativesPath(library, platform) ?: return@forEach
                val jar = layout.librariesDir.resolve(path)
                if (!jar.isRegularFile()) return@forEach
                // Exclude entries are name prefixes, so an entry such as "META-INF/" drops the
                // whole directory.
                val exclude = library["extract"]?.jsonObject?.get("exclude")?.jsonArray
                    ?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
                unzip(jar, nativesDir, exclude)
            }
        }
    }

    private fun unzip(jar: Path, dir: Path, exclude: List<String>) {
        ZipFile(jar.toFile()).use { zip ->
            zip.entries().asSequence()
                .filter { !it.isDirectory && exclude.none { prefix -> it.name.startsWith(prefix) } }
                .forEach { entry ->
                    val out = dir.resolve(entry.name).normalize()
                    if (!out.startsWith(dir)) return@forEach // zip slip guard
                    // A file of the same size is taken as already extracted.
                    if (out.exists() && out.fileSize() == entry.size) return@forEach
                    out.parent.createDirectories()
                    // A failed copy of one entry is swallowed, and extraction continues with the
                    // next entry.
                    runCatching {
                        zip.getInputStream(entry).use { input ->
                            Files.copy(input, out, StandardCopyOption.REPLACE_EXISTING)
                        }
                    }
                }
        }
    }

    /** Direct-connect arguments: quickPlay when the version supports it,
     * otherwise the --server/--port pair. */
    private fun joinArguments(server: String?, chain: List<JsonObject>): List<String> {
        if (server.isNullOrBlank()) return emptyList()
        // Support is detected by searching the serialized json text for the flag name anywhere in
        // it.
        val quickPlay = chain.any { it.toString().contains("quickPlayMultiplayer") }
        return if (quickPlay) listOf("--quickPlayMultiplayer", server) else {
            // Older versions get a separate host and port; the port comes from parseAddress.
            val (host, port) = ServerPing.parseAddress(server)
            listOf("--server", host, "--port", port.toString())
        }
    }

    /** Joins a singleplayer world directly when the version supports quickPlay. */
    private fun worldArguments(world: String?, chain: List<JsonObject>): List<String> {
        if (world.isNullOrBlank()) return emptyList()
        val quickPlay = chain.any { it.toString().contains("quickPlaySingleplayer") }
        return if (quickPlay) listOf("--quickPlaySingleplayer", world) else emptyList()
    }

    /** Logging configuration argument; skipped when the config file is absent. */
    private fun loggingArgument(root: JsonObject): String? {
        // Only the base json's logging block is consulted. Any missing key, or a config file not
        // yet downloaded, yields no argument.
        val client = root["logging"]?.jsonObject?.get("client")?.jsonObject ?: return null
        val file = client["file"]?.jsonObject ?: return null
        val id = str(file, "id") ?: return null
        val path = layout.assetsDir.resolve("log_configs").resolve(id)
        if (!path.isRegularFile()) return null
        // The version's argument template gets the local config path in place of its ${path}
        // placeholder.
        return str(client, "argument")?.replace("\${path}", path.toString())
    }

    companion object {
        /**
         * Supplies the launcher_name placeholder value.
         */
        const val LAUNCHER_NAME = "ad-launcher"
        const val MAC_FIRST_THREAD = "-XstartOnFirstThread"
        /**
         * The only feature reported as enabled; rules asking for any other feature to be true do
         * not match.
         */
        private val FEATURES = setOf("has_custom_resolution")

        /** Name-based UUID of the username, without dashes. */
        fun offlineUuid(username: String): String =
            UUID.nameUUIDFromBytes(
                username.toByteArray(Charsets.UTF_8),
            ).toString().replace("-", "")

        /**
         * Rule-gated "value" can be a single string or an array of strings. Anything else
         * contributes nothing.
         */
        private fun valueOf(value: JsonElement?): List<String> = when (value) {
            is JsonArray -> value.map { it.jsonPrimitive.content }
            is JsonPrimitive -> listOf(value.content)
            else -> emptyList()
        }

        /**
         * Plain strings always pass, and objects contribute their value only when their rules
         * allow it.
         */
        private fun values(element: JsonElement, platform: HostPlatform): List<String> = when (element) {
            is JsonPrimitive -> listOf(element.content)
            is JsonObject ->
                if (allowed(element["rules"] as? JsonArray, platform)) valueOf(element["value"]) else emptyList()
            else -> emptyList()
        }

        /**
         * When any rule carries "features", only the feature-carrying rules are checked. Each one
         * must have its match equal to its action being "allow".
         */
        private fun allowed(rules: JsonArray?, platform: HostPlatform): Boolean {
            if (rules == null || rules.isEmpty()) return true
            // Feature-gated rules are checked against FEATURES; other rule
            // lists are evaluated like library rules.
            val featureRules = rules.filter { it.jsonObject.containsKey("features") }
            if (featureRules.isEmpty()) return VanillaInstaller.rulesAllow(rules, platform)
            // For example, {action: allow, features: {has_custom_resolution: true}} matches and
            // allows, while the same rule asking for is_demo_user matches false against allow and
            // rejects.
            return featureRules.all { rule ->
                val features = rule.jsonObject["features"]!!.jsonObject
                val matches = features.all { (name, wanted) ->
                    (name in FEATURES) == (wanted.jsonPrimitive.booleanOrNull == true)
                }
                matches == (str(rule.jsonObject, "action") == "allow")
            }
        }

        /** Replaces `${name}` placeholders and drops option flags whose value
         * was not substituted (`--flag ${placeholder}` pairs). */
        fun fill(args: List<String>, values: Map<String, String>): List<String> {
            // Every known key is replaced in every argument; unknown placeholders stay in the text
            // and are dropped below.
            val substituted = args.map { argument ->
                values.entries.fold(argument) { acc, (key, value) -> acc.replace("\${$key}", value) }
            }
            val result = ArrayList<String>()
            substituted.forEachIndexed { index, value ->
                if ("\${" !in value) {
                    result += value
                } else if (result.lastOrNull()?.startsWith("--") == true && "\${" !in args[index - 1]) {
                    result.removeAt(result.size - 1) // dangling option with missing value
                }
            }
            return result
        }

        /**
         * Returns null for a missing key or JSON null. It throws if the value is an object or an
         * array.
         */
        private fun str(obj: JsonObject, key: String): String? = obj[key]?.jsonPrimitive?.contentOrNull
    }
}
