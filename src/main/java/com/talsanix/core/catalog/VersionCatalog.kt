/*
 * Builds per-loader lists of installable game versions from remote metadata that CachedText
 * supplies, where each fetch names a cache file and passes the caller's refresh flag. The Mojang
 * manifest parsed by minecraft() is the backbone: the loader lists use it for release types,
 * NeoForge uses its order, and Forge uses its release times as a cutoff. Fabric, Forge promotions
 * and Mojang feeds are JSON, Forge and NeoForge metadata are scanned for version tags by regex,
 * and OptiFine is scraped from an HTML page. entries() dispatches by loader and hides snapshots,
 * while the preferred helpers take the first entry for a game version or throw. Nothing is cached
 * here, so every call fetches and parses again.
 */
package com.talsanix.core.catalog

import com.talsanix.core.model.Loader
import com.talsanix.core.model.VersionChoice
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Builds the installable version catalog from the game's and loaders' metadata feeds.
 */
class VersionCatalog(
    private val text: CachedText,
    private val urls: CatalogUrls = CatalogUrls(),
) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Keeps manifest order. Entries whose type is not one of the four known strings are dropped,
     * while a missing versions array or id throws through the non-null assertions. A missing
     * releaseTime becomes an empty string.
     */
    fun minecraft(refresh: Boolean = false): List<MinecraftVersion> =
        obj(text.get(urls.mojang, "mojang-versions.json", refresh))["versions"]!!
            .jsonArray
            .map { it.jsonObject }
            .mapNotNull { v ->
                val type = when (v.str("type")) {
                    "release" -> ReleaseType.RELEASE
                    "snapshot" -> ReleaseType.SNAPSHOT
                    "old_alpha" -> ReleaseType.OLD_ALPHA
                    "old_beta" -> ReleaseType.OLD_BETA
                    else -> return@mapNotNull null
                }
                MinecraftVersion(v.str("id")!!, type, v.str("releaseTime").orEmpty())
            }

    /**
     * One entry per manifest version, with no loader attached.
     */
    fun vanilla(refresh: Boolean = false): List<CatalogEntry> =
        minecraft(refresh).map { CatalogEntry(VersionChoice(it.id), it.type) }

    fun fabric(refresh: Boolean = false): List<CatalogEntry> {
        // Mojang's type wins for ids it knows, and otherwise the Fabric feed's own stable flag
        // decides between RELEASE and SNAPSHOT.
        val types = minecraft(refresh).associate { it.id to it.type }
        // First stable loader in feed order. If none is stable this is null, and every Fabric
        // choice then carries a null loader version.
        val loader = jsonObjects(text.get(urls.fabricLoaders, "fabric-loaders.json", refresh))
            .firstOrNull(::isStable)
            ?.str("version")
        return jsonObjects(text.get(urls.fabricGames, "fabric-games.json", refresh)).map { v ->
            val id = v.str("version")!!
            // Only the AD_MINECRAFT id gets a null loader version, and all other ids share the one
            // loader found above.
            val loaderVersion = if (id == AD_MINECRAFT) null else loader
            val choice = VersionChoice(id, Loader.FABRIC, loaderVersion)
            CatalogEntry(
                choice = choice,
                type = types[id] ?: if (isStable(v)) ReleaseType.RELEASE else ReleaseType.SNAPSHOT,
                detail = if (choice.includesAdClient) "Includes Fireout Client" else "",
            )
        }
    }

    fun forge(refresh: Boolean = false): List<CatalogEntry> {
        val root = obj(text.get(urls.forgePromotions, "forge-promotions.json", refresh))
        // A missing promos object behaves as empty, so every version falls through to the Maven
        // build list.
        val promos = root["promos"]?.jsonObject ?: JsonObject(emptyMap())
        return forgeSupported(refresh).mapNotNull { mc ->
            val recommended = promos.str("${mc.id}-recommended")
            // Keys are built from the game id; for 1.20.1 they are "1.20.1-recommended" and
            // "1.20.1-latest". Without a latest promo, the first paired build from forgeBuilds is
            // used, which costs another metadata fetch per version.
            val latest = promos.str("${mc.id}-latest") ?: forgeBuilds(mc.id, refresh).firstOrNull()
            // Versions with neither a promotion nor a paired build are left out of the list.
            val version = recommended ?: latest ?: return@mapNotNull null
            CatalogEntry(
                choice = VersionChoice(mc.id, Loader.FORGE, version),
                type = mc.type,
                detail = if (recommended != null) "Recommended" else "Latest",
            )
        }
    }

    /** First stable Fabric loader build listed in the feed. */
    fun latestFabricLoader(refresh: Boolean = false): String =
        jsonObjects(text.get(urls.fabricLoaders, "fabric-loaders.json", refresh))
            .firstOrNull(::isStable)
            ?.str("version")
            ?: error("Fabric has no stable loader listed")

    /** Forge build the catalog picks for a release. */
    fun preferredForge(minecraft: String, refresh: Boolean = false): String =
        forge(refresh).firstOrNull { it.choice.minecraft == minecraft }?.choice?.loaderVersion
            ?: error("Forge isn't available for Minecraft $minecraft")

    /**
     * NeoForge builds grouped by the game they target, in Mojang's version order.
     * The last stable build listed for a game is chosen; if only betas exist for
     * a game, the last beta stands in and the entry is noted as a beta.
     */
    fun neoforge(refresh: Boolean = false): List<CatalogEntry> {
        val types = minecraft(refresh).associate { it.id to it.type }
        // Every version tag is mapped to its game through neoforgeMinecraft, and unmappable ones
        // are dropped. groupBy keeps metadata order inside each group.
        val builds = Regex("<version>([^<]+)</version>")
            .findAll(text.get(urls.neoforgeMetadata, "neoforge-metadata.xml", refresh))
            .map { it.groupValues[1] }
            .mapNotNull { version -> neoforgeMinecraft(version)?.let { it to version } }
            .groupBy({ it.first }, { it.second })
        // Games absent from the manifest get index -1, which is mapped to Int.MAX_VALUE so they
        // sort last. sortedBy is stable, so they keep their grouped order among themselves.
        val order = minecraft(refresh).map { it.id }
        return builds.entries
            .sortedBy { (mc) -> order.indexOf(mc).takeIf { it >= 0 } ?: Int.MAX_VALUE }
            .map { (mc, versions) ->
                val stable = versions.lastOrNull { '-' !in it }
                val recommended = stable ?: versions.last()
                CatalogEntry(
                    choice = VersionChoice(mc, Loader.NEOFORGE, recommended),
                    type = types[mc] ?: ReleaseType.RELEASE,
                    detail = if (stable == null) "Beta" else "Latest",
                )
            }
    }

    /**
     * Takes the first entry for the given game, which is the build neoforge chose, and throws
     * IllegalStateException if there is none.
     */
    fun preferredNeoForge(minecraft: String, refresh: Boolean = false): String =
        neoforge(refresh).firstOrNull { it.choice.minecraft == minecraft }?.choice?.loaderVersion
            ?: error("NeoForge isn't available for Minecraft $minecraft")

    /** OptiFine jar name the catalog picks for a release (may carry a `preview_` prefix). */
    fun preferredOptiFine(minecraft: String, refresh: Boolean = false): String =
        optifine(refresh).firstOrNull { it.choice.minecraft == minecraft }?.choice?.loaderVersion
            ?: error("OptiFine isn't available for Minecraft $minecraft")

    /** Paired Forge builds for one Minecraft version, in the feed's published order. */
    fun forgeBuilds(minecraft: String, refresh: Boolean = false): List<String> =
        Regex("<version>([^<]+)</version>")
            .findAll(text.get(urls.forgeMetadata, "forge-metadata.xml", refresh))
            .map { it.groupValues[1] }
            .filter { it.startsWith("$minecraft-") }
            .map { it.removePrefix("$minecraft-") }
            .filter { it.isNotBlank() && '-' !in it } // drop builds with a further suffix
            .toList()

    /** Known OptiFine patches per game; a preview is only chosen when no other build is listed. */
    fun optifine(refresh: Boolean = false): List<CatalogEntry> {
        val types = minecraft(refresh).associate { it.id to it.type }
        val listing = text.get(urls.optifineDownloads, "optifine-downloads.html", refresh)
        // Prefers the first jar without the preview_ prefix. For ["preview_A.jar", "B.jar"] it
        // picks B.jar, and a section holding only previews uses its first preview.
        return optifineFiles(listing).mapNotNull { (mc, files) ->
            val version = files.firstOrNull { !it.startsWith("preview_") } ?: files.firstOrNull()
                ?: return@mapNotNull null
            CatalogEntry(
                choice = VersionChoice(mc, Loader.OPTIFINE, version),
                type = types[mc] ?: ReleaseType.RELEASE,
                detail = if (version.startsWith("preview_")) "Preview" else "",
            )
        }
    }

    /** Loader-specific entries, filtered by the Show Snapshots toggle. */
    fun entries(loader: Loader, showSnapshots: Boolean, refresh: Boolean = false): List<CatalogEntry> {
        // The when is used as a value, so it must cover every Loader constant.
        val all = when (loader) {
            Loader.VANILLA -> vanilla(refresh)
            Loader.FABRIC -> fabric(refresh)
            Loader.FORGE -> forge(refresh)
            Loader.NEOFORGE -> neoforge(refresh)
            Loader.OPTIFINE -> optifine(refresh)
        }
        // Only SNAPSHOT is hidden, so OLD_ALPHA and OLD_BETA entries stay visible.
        return if (showSnapshots) all else all.filter { it.type != ReleaseType.SNAPSHOT }
    }

    private fun forgeSupported(refresh: Boolean): List<MinecraftVersion> {
        val versions = minecraft(refresh)
        // If FORGE_MINIMUM is missing from the manifest, the list is empty and forge() returns
        // nothing. The cutoff compares releaseTime strings lexicographically, and an empty
        // releaseTime never passes.
        val releaseTime = versions.firstOrNull { it.id == FORGE_MINIMUM }?.releaseTime ?: return emptyList()
        return versions.filter { it.type == ReleaseType.RELEASE && it.releaseTime >= releaseTime }
    }

    /**
     * Strips a leading byte order mark before parsing, which jsonObjects does not do. jsonObject
     * throws when the root is not an object.
     */
    private fun obj(raw: String) = json.parseToJsonElement(raw.removePrefix("\uFEFF")).jsonObject
    private fun jsonObjects(raw: String) = json.parseToJsonElement(raw).jsonArray.map { it.jsonObject }
    /**
     * True only for a boolean true. A missing flag, or one that is not a boolean, counts as
     * unstable.
     */
    private fun isStable(obj: JsonObject) = obj["stable"]?.jsonPrimitive?.booleanOrNull == true
    /**
     * Returns null for a missing key or a JSON null, and jsonPrimitive throws if the value is an
     * array or object.
     */
    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull

    companion object {
        const val FORGE_MINIMUM = "1.13"

        // NeoForge version shapes: three parts with a 20..25 major, or four parts.
        private const val CLASSIC_PARTS = 3
        private val CLASSIC_MAJORS = 20..25
        private const val YEAR_PARTS = 4
        private const val AD_MINECRAFT = "1.21.11"

        fun neoforgeMinecraft(version: String): String? {
            val core = version.substringBefore('-')
            val parts = core.split(".")
            return when {
                parts.size == CLASSIC_PARTS && parts[0].toIntOrNull() in CLASSIC_MAJORS ->
                    listOf("1", parts[0], parts[1]).join()
                parts.size == YEAR_PARTS -> parts.take(3).join()
                else -> null
            }
        }

        /**
         * Drops only a single trailing "0" part, so ["1", "0", "0"] becomes "1.0".
         */
        private fun List<String>.join(): String =
            (if (last() == "0") dropLast(1) else this).joinToString(".")

        /**
         * Splits on the section heading and discards the text before the first one. The game id is
         * the heading text, and jar names are collected from download links, deduplicated in
         * first-seen order. Sections with a blank name or no jars are skipped.
         */
        fun optifineFiles(html: String): List<Pair<String, List<String>>> =
            html.split("<h2>Minecraft ").drop(1).mapNotNull { section ->
                val mc = section.substringBefore("</h2>").trim()
                val files = Regex("optifine\\.net/adloadx\\?f=([A-Za-z0-9_.\\-]+\\.jar)")
                    .findAll(section).map { it.groupValues[1] }.distinct().toList()
                mc.takeIf { it.isNotBlank() && files.isNotEmpty() }?.let { it to files }
            }
    }
}
