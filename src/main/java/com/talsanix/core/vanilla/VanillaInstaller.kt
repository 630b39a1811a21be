/*
 * Builds the full set of download tasks a game version needs and hands them to a FileFetcher,
 * which can take files from a seed install or the network. The version json is resolved locally
 * first: either an existing file that parses or a copy from the seed. It is refreshed from the
 * version manifest only when neither exists or verification is requested. allFiles walks the
 * inheritance chain from ClasspathResolver, taking the client jar, logging config and asset index
 * from the base version and libraries from every version. The asset index is fetched inside
 * allFiles because its contents list the asset objects. install ties these together by ensuring
 * the json first and then fetching only the tasks the fetcher reports as needed.
 */
package com.talsanix.core.vanilla

import com.talsanix.core.install.Downloader
import com.talsanix.core.launch.ClasspathResolver
import com.talsanix.core.launch.MinecraftLayout
import com.talsanix.core.platform.HostPlatform
import com.talsanix.core.update.Sha1
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Installs a clean (vanilla) Minecraft version: version json, the client jar,
 * the libraries for the current OS, and the asset objects.
 *
 * An existing Minecraft install can be given as [seedRoot]; its version json is
 * copied when usable, and it is handed to the file fetcher as a seed location.
 * Everything else is fetched from Mojang.
 */
class VanillaInstaller(
    private val layout: MinecraftLayout,
    private val downloader: Downloader,
    private val seedRoot: Path? = null,
    private val versionManifestUrl: String = VERSION_MANIFEST_URL,
    private val resourcesBaseUrl: String = RESOURCES_BASE_URL,
    private val log: (String) -> Unit = { println(it) },
) {
    // Built once with seedRoot as its only seed location; when seedRoot is null the list is empty,
    // so every task goes to the network.
    private val fetcher = FileFetcher(downloader, listOfNotNull(seedRoot), log = log)

    /**
     * Ensure <version>.json exists in the layout (copied from the seed install or downloaded
     * via the version manifest). With [verify], it is also checked against the manifest.
     */
    fun ensureVersionJson(version: String, verify: Boolean = false): Path {
        val target = layout.versionJson(version)
        // The seed copy is tried only when the target does not already parse, so a good existing
        // file is never overwritten from the seed.
        val localUsable = isParseable(target) || copyVersionJsonFromSeed(version, target)
        // required = !localUsable makes a network failure fatal only when nothing usable exists
        // locally. For example, with a parseable local file and verify = true, an IOException is
        // logged and the local copy is kept.
        if (!localUsable || verify) refreshVersionJson(version, target, required = !localUsable)
        return target
    }

    private fun refreshVersionJson(version: String, target: Path, required: Boolean) {
        try {
            val manifest = layout.versionsDir.resolve("version_manifest_v2.json")
            // The manifest task carries no sha1 and size 0, so the fetcher has nothing to check it
            // against.
            fetcher.fetch(FileTask(versionManifestUrl, manifest, null, 0))
            // error() throws IllegalStateException rather than IOException, so an unknown version
            // escapes the catch below even when required is false.
            val entry = parse(manifest)["versions"]?.jsonArray
                ?.map { it.jsonObject }
                ?.firstOrNull { it.string("id") == version }
                ?: error("Minecraft $version was not found in Mojang's version list.")
            val expectedSha1 = entry.string("sha1")
            // The download is skipped only when the manifest gives a sha1 and the local file both
            // parses and hashes to it. A manifest entry without a sha1 always re-downloads. The
            // comparison ignores case.
            val alreadyCurrent = expectedSha1 != null &&
                isParseable(target) &&
                Sha1.of(target).equals(expectedSha1, ignoreCase = true)
            if (!alreadyCurrent) {
                log("Downloading Minecraft $version version file from Mojang")
                fetcher.fetch(
                    FileTask(
                        url = entry.string("url")!!,
                        target = target,
                        sha1 = expectedSha1,
                        size = 0,
                    )
                )
            }
        } catch (e: IOException) {
            // When no local copy exists, the failure is passed on so the caller never gets a path
            // to a missing file.
            if (required) throw e
            log("Couldn't check $version version file online (${e.message}); using the local copy")
        }
    }

    /** Copy the version json from the seed install's versions folder, if it is there and parses. */
    private fun copyVersionJsonFromSeed(version: String, target: Path): Boolean {
        val seed = seedRoot ?: return false
        val candidate = seed.resolve("versions").resolve(version).resolve("$version.json")
        // A truncated or unparseable seed file is not copied, which sends the caller on to the
        // manifest download.
        if (!isParseable(candidate)) return false
        Files.createDirectories(target.parent)
        Files.copy(candidate, target, StandardCopyOption.REPLACE_EXISTING)
        log("Copied Minecraft $version version file from your existing Minecraft install")
        return true
    }

    /** A version json must exist *and* parse — a truncated/zero-byte one cannot be trusted. */
    private fun isParseable(file: Path): Boolean =
        Files.isRegularFile(file) && runCatching { parse(file)["id"] != null }.getOrDefault(false)

    // Calls ensureVersionJson without verify, so the network is used only when no parseable local
    // copy exists.
    fun readVersionJson(version: String): JsonObject = parse(ensureVersionJson(version))

    /** Java runtime component the version asks for, or [DEFAULT_JAVA_COMPONENT]. */
    fun javaComponent(version: String): String =
        readVersionJson(version)["javaVersion"]?.jsonObject
            ?.string("component") ?: DEFAULT_JAVA_COMPONENT

    /**
     * Every file needed to launch [versionId]: client jar, libraries + natives, logging
     * config, and asset objects. Accounts for version inheritance: the jar comes from
     * the base version while libraries are merged across the whole chain.
     */
    fun allFiles(
        versionId: String,
        skipLibrary: (name: String) -> Boolean = { false },
    ): List<FileTask> {
        // The chain is ordered most-derived first with the base version last; an empty chain fails
        // the require with IllegalArgumentException.
        val chain = ClasspathResolver(layout).versionChain(versionId)
        require(chain.isNotEmpty()) { "Version file for $versionId is missing." }
        val (rootId, root) = chain.last() // most base version: owns the client jar, logging, assets
        val files = mutableListOf<FileTask>()
        // A base version without downloads.client adds no jar task.
        val client = root["downloads"]?.jsonObject?.get("client")?.jsonObject
        if (client != null) {
            files += toTask(client, layout.versionJar(rootId))
        }
        // Libraries (and their natives) from every version in the chain, most-derived first.
        for ((_, json) in chain) {
            // Rules are checked against the current host. skipLibrary receives an empty string for
            // a library with no name.
            json["libraries"]?.jsonArray?.map { it.jsonObject }.orEmpty()
                .filter { rulesAllow(it["rules"] as? JsonArray) }
                .forEach { lib ->
                    if (!skipLibrary(lib.string("name").orEmpty())) {
                        // A library can add a main jar, a natives jar, both or neither; each of
                        // the two tasks is built independently.
                        libraryTask(lib)?.let { files += it }
                        nativesTask(lib)?.let { files += it }
                    }
                }
        }
        // The config is stored under its own id, falling back to a fixed file name when the id is
        // missing.
        root["logging"]?.jsonObject?.get("client")?.jsonObject?.get("file")?.jsonObject?.let { log4j ->
            files += toTask(log4j, logConfigPath(log4j.string("id") ?: "client-log4j.xml"))
        }
        root["assetIndex"]?.jsonObject?.let { assetIndex ->
            val indexFile = layout.assetsDir.resolve("indexes")
                .resolve("${assetIndex.string("id")}.json")
            // toTask throws IllegalStateException if the asset index has no url.
            val indexTask = toTask(assetIndex, indexFile)
            files += indexTask
            // The asset object list comes from the index file itself, which must exist first.
            if (fetcher.needs(indexTask, false)) fetcher.fetch(indexTask)
            files += assetObjects(indexTask.target)
        }
        // distinctBy keeps the first task per target. Because the client jar comes first and
        // derived versions are walked before the base, a library listed twice keeps the derived
        // version's URL and hash.
        return files.distinctBy { it.target }
    }

    /** The subset of [allFiles] that has to be fetched. */
    fun pendingFiles(
        versionId: String,
        verifyHashes: Boolean = false,
        skipLibrary: (name: String) -> Boolean = { false },
    ): List<FileTask> = allFiles(versionId, skipLibrary).filter { fetcher.needs(it, verifyHashes) }

    /** Where the logging config with the given [id] is stored. */
    fun logConfigPath(id: String): Path = layout.assetsDir.resolve("log_configs").resolve(id)

    /**
     * Download every pending file needed to launch [version], passing [onProgress]
     * `(done, total)` on to the fetcher.
     */
    fun install(
        version: String,
        verifyHashes: Boolean = false,
        onProgress: (done: Long, total: Long) -> Unit = { _, _ -> },
    ) {
        // This must come first: allFiles reads the version json through ClasspathResolver from the
        // layout. With verifyHashes it is also checked against the manifest.
        ensureVersionJson(version, verify = verifyHashes)
        // The pending list is computed once, before any fetching, and may already have downloaded
        // the asset index.
        fetcher.fetchAll(pendingFiles(version, verifyHashes), onProgress)
    }

    /** Download tasks for the asset objects listed in an asset index file. */
    private fun assetObjects(indexFile: Path): List<FileTask> {
        // An index without an objects map yields no asset tasks.
        val objects = parse(indexFile)["objects"]?.jsonObject ?: return emptyList()
        // Entries whose hash is missing are dropped. Several asset names can share one hash, hence
        // the distinctBy on the target.
        return objects.values.map { it.jsonObject }.mapNotNull { obj ->
            val hash = obj.string("hash") ?: return@mapNotNull null
            // Objects are stored under the first two hash characters. For example, hash "ab12…"
            // maps to objects/ab/ab12… locally and <base>/ab/ab12… remotely. The hash also serves
            // as the sha1.
            val prefix = hash.take(2)
            FileTask(
                url = "$resourcesBaseUrl/$prefix/$hash",
                target = layout.assetsDir.resolve("objects").resolve(prefix).resolve(hash),
                sha1 = hash,
                size = obj.long("size") ?: 0,
                seedRelative = "assets/objects/$prefix/$hash",
            )
        }.distinctBy { it.target }
    }

    // region helpers

    /**
     * A library is downloaded from `downloads.artifact.url` when it has an artifact,
     * otherwise from its repository path joined with the library's `url` (or the
     * default library CDN).
     */
    private fun libraryTask(library: JsonObject): FileTask? {
        // With no downloads block at all this is true, so such libraries use the repository-path
        // download below.
        if (!hasMainJar(library)) return null // native-only lib with no primary jar
        val path = libraryPath(library) ?: return null
        val artifact = library["downloads"]?.jsonObject?.get("artifact")?.jsonObject
        // A url with or without a trailing slash yields exactly one separator before the path.
        val base = (library.string("url") ?: LIBRARIES_BASE_URL).trimEnd('/') + "/"
        // If an artifact exists but has no url, the url is empty and the task is dropped at the
        // next line, with no fallback to the repository path.
        val url = if (artifact != null) artifact.string("url") ?: "" else "$base$path"
        if (url.isBlank()) return null
        // When neither the artifact nor the library gives a sha1, the task points at the url plus
        // ".sha1" as a separate hash location.
        return FileTask(
            url = url,
            target = layout.librariesDir.resolve(path),
            sha1 = artifact?.string("sha1") ?: library.string("sha1"),
            size = artifact?.long("size") ?: library.long("size") ?: 0,
            sha1Url = if ((artifact?.string("sha1") ?: library.string("sha1")) == null) "$url.sha1" else null,
            seedRelative = "libraries/$path",
        )
    }

    /** Native library download (`downloads.classifiers[<classifier>]`) for this OS, if any. */
    private fun nativesTask(library: JsonObject): FileTask? {
        // Natives are used only when the library's natives block has an entry for the host key;
        // that classifier then selects the entry under downloads.classifiers.
        val classifier = nativesClassifier(library) ?: return null
        val download = library["downloads"]?.jsonObject?.get("classifiers")?.jsonObject
            ?.get(classifier)?.jsonObject ?: return null
        // Unlike libraryTask, a native entry missing its path or url is dropped, with no
        // repository fallback.
        val path = download.string("path") ?: return null
        val url = download.string("url") ?: return null
        return FileTask(
            url = url,
            target = layout.librariesDir.resolve(path),
            sha1 = download.string("sha1"),
            size = download.long("size") ?: 0,
            seedRelative = "libraries/$path",
        )
    }

    // seedRelative is the target relative to the layout root, with backslashes turned into forward
    // slashes so it has the same form as the "libraries/…" paths built elsewhere.
    private fun toTask(json: JsonObject, target: Path) = FileTask(
        url = json.string("url") ?: error("Missing download URL for ${target.fileName}"),
        target = target,
        sha1 = json.string("sha1"),
        size = json.long("size") ?: 0,
        seedRelative = layout.root.relativize(target).toString().replace('\\', '/'),
    )

    // endregion

    companion object {
        // Used when the version json has no javaVersion.component.
        const val DEFAULT_JAVA_COMPONENT = "java-runtime-delta"

        const val VERSION_MANIFEST_URL =
            "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"
        const val RESOURCES_BASE_URL = "https://resources.download.minecraft.net"
        const val LIBRARIES_BASE_URL = "https://libraries.minecraft.net/"

        private val json = Json { ignoreUnknownKeys = true }

        /** Parses a json object file, ignoring a leading byte order mark. */
        fun parse(file: Path): JsonObject = json.parseToJsonElement(Files.readString(file).removePrefix("\uFEFF")).jsonObject

        /** Mojang `rules` evaluation: no rules allow; otherwise default disallow, allow/disallow by OS. */
        fun rulesAllow(
            rules: JsonArray?,
            platform: HostPlatform = HostPlatform.current,
        ): Boolean {
            // A missing or empty rules list allows the library.
            if (rules == null || rules.isEmpty()) return true
            // Once rules exist, the library is excluded unless a matching rule allows it, and the
            // last matching rule wins. For example, [allow, disallow os=osx] gives false on osx
            // and true elsewhere.
            var allowed = false
            for (rule in rules.map { it.jsonObject }) {
                // Feature-gated rules are skipped.
                if (rule.containsKey("features")) continue
                // A rule without an os block matches every OS; an os block without a name matches
                // every OS name.
                val os = rule["os"]?.jsonObject
                // OS-only / arch-only rules.
                val osMatches =
                    (os?.string("name") == null || os?.string("name") == platform.mojangOsName)
                // The arch test is delegated to the platform and receives null when the rule names
                // no arch.
                val archMatches = platform.mojangArchMatches(os?.string("arch"))
                if (osMatches && archMatches) {
                    // Any action other than "allow" counts as disallow.
                    allowed = rule.string("action") == "allow"
                }
            }
            return allowed
        }

        /** Library relative path: prefer `downloads.artifact.path`, else derive from maven `name`. */
        fun libraryPath(library: JsonObject): String? {
            val explicit = library["downloads"]?.jsonObject?.get("artifact")?.jsonObject?.string("path")
            val name = library.string("name")
            // A name that fails coordinate conversion yields null instead of throwing, so callers
            // skip that library.
            return explicit ?: name?.let { runCatching { ClasspathResolver.coordinateToRepoPath(it) }.getOrNull() }
        }

        /** A library with `downloads` but no main `artifact` contributes no jar of its own. */
        fun hasMainJar(library: JsonObject): Boolean =
            library["downloads"]?.jsonObject?.containsKey("artifact") ?: true

        /** Native classifier for this OS from the library's `natives` block, or null if it has none. */
        fun nativesClassifier(
            library: JsonObject,
            platform: HostPlatform = HostPlatform.current,
        ): String? {
            val natives = library["natives"]?.jsonObject ?: return null
            // The arch placeholder is replaced with "64"; for example, "natives-windows-${arch}"
            // becomes "natives-windows-64".
            return natives.string(platform.nativesKey)?.replace("\${arch}", "64")
        }

        /** Relative path of the native-library download for this OS, if any. */
        fun nativesPath(
            library: JsonObject,
            platform: HostPlatform = HostPlatform.current,
        ): String? {
            // Follows the same lookup as nativesTask but returns only the path, for an explicit
            // platform.
            val classifier = nativesClassifier(library, platform) ?: return null
            val download = library["downloads"]?.jsonObject?.get("classifiers")?.jsonObject
                ?.get(classifier)?.jsonObject ?: return null
            return download.string("path")
        }

        /**
         * Paths of the libraries whose rules allow [platform] and which have a main jar.
         */
        fun allowedLibraryPaths(
            versionJson: JsonObject,
            platform: HostPlatform = HostPlatform.current,
        ): List<String> {
            // Only this json's own libraries are read, with no inheritance chain, and native
            // downloads are not included.
            val libraries = versionJson["libraries"]?.jsonArray?.map { it.jsonObject }.orEmpty()
            return libraries
                .filter { rulesAllow(it["rules"] as? JsonArray, platform) }
                .filter { hasMainJar(it) }
                .mapNotNull { libraryPath(it) }
        }

        // contentOrNull gives null for a JSON null. jsonPrimitive throws IllegalArgumentException
        // when the value is an object or array. longOrNull gives null for a non-numeric primitive.
        internal fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull
        internal fun JsonObject.long(key: String): Long? = this[key]?.jsonPrimitive?.longOrNull
    }
}
