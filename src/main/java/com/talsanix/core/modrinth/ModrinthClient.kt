/*
 * Wraps the Modrinth v2 HTTP API. Each public method builds a URL or JSON body, sends it through
 * the injected HttpApi, parses the text reply into a JSON tree and maps fields by hand into model
 * objects. The versions, version, identify and latestFor methods all pass version objects through
 * the private version(JsonObject) mapper. Optional fields go through the str and strList helpers
 * and fall back to defaults, while fields used with !! throw NullPointerException when absent. The
 * class keeps no mutable state of its own.
 */
package com.talsanix.core.modrinth

import com.talsanix.core.model.Loader
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Modrinth v2 API: search, project, versions, and file identification by
 * SHA-1. [base] defaults to the public Modrinth v2 endpoint.
 */
class ModrinthClient(
    private val http: HttpApi,
    private val base: String = "https://api.modrinth.com/v2",
) {
    /**
     * Only parseToJsonElement is called on this instance, so every response is read as a generic
     * tree rather than decoded into classes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    companion object {
        /**
         * Default page size for search when the caller passes no limit.
         */
        const val PAGE = 20
        /**
         * A null result means the loader has no Modrinth name, so callers should not send a loader
         * filter. The when has no else branch, so a new Loader constant must be mapped here before
         * this compiles.
         */
        fun loaderName(loader: Loader): String? = when (loader) {
            // no Modrinth loader name for these
            Loader.OPTIFINE -> null
            Loader.VANILLA -> null
            Loader.FABRIC -> "fabric"
            Loader.FORGE -> "forge"
            Loader.NEOFORGE -> "neoforge"
        }
    }

    fun search(
        query: String,
        type: ProjectType,
        categories: List<String> = emptyList(),
        gameVersion: String? = null,
        loader: String? = null,
        index: SortIndex = SortIndex.RELEVANCE,
        offset: Int = 0,
        limit: Int = PAGE
    ): SearchPage {
        // Each inner list is one facet group. For categories ["magic"], gameVersion "1.20.1" and
        // loader "fabric", the list becomes [project_type], [categories:magic], [versions:1.20.1],
        // [categories:fabric], with the loader sent as a category facet.
        val facets = buildList {
            add(listOf("project_type:${type.api}"))
            categories.forEach { add(listOf("categories:$it")) }
            gameVersion?.let { add(listOf("versions:$it")) }
            loader?.let { add(listOf("categories:$it")) }
        }
        // Values are wrapped in quotes without escaping, so a value that contains a double quote
        // produces malformed facet JSON.
        val facetsJson = facets.joinToString(",", "[", "]") { group ->
            group.joinToString(",", "[", "]") { "\"$it\"" }
        }
        // Both the query and the facet JSON are form-encoded, and offset and limit are sent
        // unchecked.
        val url = "$base/search?query=${query.enc()}&facets=${facetsJson.enc()}" +
            "&index=${index.api}&offset=$offset&limit=$limit"
        val root = json.parseToJsonElement(http.get(url)).jsonObject
        // A reply without "hits", or a hit without "project_id", throws here.
        val hits = root["hits"]!!.jsonArray.map {
            val o = it.jsonObject
            ProjectHit(
                id = o.str("project_id")!!,
                slug = o.str("slug") ?: o.str("project_id")!!,
                title = o.str("title") ?: "",
                description = o.str("description") ?: "",
                author = o.str("author") ?: "",
                iconUrl = o.str("icon_url")?.takeIf { s -> s.isNotBlank() },
                categories = o.strList("display_categories").ifEmpty { o.strList("categories") },
                gameVersions = o.strList("versions"),
                downloads = o["downloads"]?.jsonPrimitive?.longOrNull ?: 0,
                follows = o["follows"]?.jsonPrimitive?.longOrNull ?: 0,
                updated = o.str("date_modified") ?: "",
                imageUrl = o.str("featured_gallery")?.takeIf { s -> s.isNotBlank() }
                    ?: o.strList("gallery").firstOrNull()
            )
        }
        // A missing or non-integer total_hits is treated as 0.
        val total = root["total_hits"]?.jsonPrimitive?.intOrNull ?: 0
        return SearchPage(hits, total)
    }

    /** Full project including body and the gallery image list. */
    fun project(idOrSlug: String): ProjectDetails {
        // Accepts either an id or a slug, encoded as a single path segment.
        val o = json.parseToJsonElement(http.get("$base/project/${idOrSlug.enc()}")).jsonObject
        return ProjectDetails(
            id = o.str("id")!!,
            title = o.str("title") ?: "",
            description = o.str("description") ?: "",
            body = o.str("body") ?: "",
            license = (o["license"] as? JsonObject)?.str("id"),
            loaders = o.strList("loaders"),
            gameVersions = o.strList("game_versions"),
            categories = o.strList("categories"),
            gallery = (o["gallery"] as? JsonArray)?.mapNotNull { g ->
                (g as? JsonObject)?.str("url")
            } ?: emptyList(),
            iconUrl = o.str("icon_url"),
            sourceUrl = o.str("source_url"),
            pageUrl = "https://modrinth.com/${o.str("project_type") ?: "project"}/${o.str("slug") ?: o.str("id")}"
        )
    }

    /** Versions filtered by loader and/or mc version. */
    fun versions(
        project: String,
        loaders: List<String> = emptyList(),
        gameVersions: List<String> = emptyList()
    ): List<ProjectVersion> {
        // Builds the filter parameters as encoded JSON arrays. For example, loaders ["fabric"]
        // becomes loaders=%5B%22fabric%22%5D. An empty list omits that parameter entirely.
        val q = buildList {
            if (loaders.isNotEmpty()) add("loaders=${loaders.joinToString(",", "[", "]") { "\"$it\"" }.enc()}")
            if (gameVersions.isNotEmpty()) add("game_versions=${gameVersions.joinToString(",", "[", "]") { "\"$it\"" }.enc()}")
        }.joinToString("&")
        // When both filters are empty, no query string is appended and all versions are requested.
        val url = "$base/project/${project.enc()}/version" + if (q.isNotEmpty()) "?$q" else ""
        return json.parseToJsonElement(http.get(url)).jsonArray.map { version(it.jsonObject) }
    }

    /**
     * Fetches a single version by id and delegates field mapping to the private overload.
     */
    fun version(id: String): ProjectVersion =
        version(json.parseToJsonElement(http.get("$base/version/${id.enc()}")).jsonObject)

    /** Resolve file SHA-1 hashes to the versions that published them. */
    fun identify(sha1s: List<String>): Map<String, ProjectVersion> {
        // Returns before any request, so an empty input never reaches the network.
        if (sha1s.isEmpty()) return emptyMap()
        val body = buildJsonObject {
            putJsonArray("hashes") { sha1s.forEach { add(JsonPrimitive(it)) } }
            put("algorithm", "sha1")
        }.toString()
        val o = json.parseToJsonElement(http.post("$base/version_files", body)).jsonObject
        // Keys are taken from the reply object as returned, and each value must be a JSON object
        // or this throws.
        return o.mapValues { version(it.value.jsonObject) }
    }

    /** Batch latest-compatible-version lookup by SHA-1. */
    fun latestFor(
        sha1s: List<String>,
        loaders: List<String>,
        gameVersions: List<String>
    ): Map<String, ProjectVersion> {
        // Same short-circuit as identify. The loader and game version arrays are sent even when
        // empty.
        if (sha1s.isEmpty()) return emptyMap()
        val body = buildJsonObject {
            putJsonArray("hashes") { sha1s.forEach { add(JsonPrimitive(it)) } }
            put("algorithm", "sha1")
            putJsonArray("loaders") { loaders.forEach { add(JsonPrimitive(it)) } }
            putJsonArray("game_versions") { gameVersions.forEach { add(JsonPrimitive(it)) } }
        }.toString()
        // Posts to the update endpoint and maps the reply the same way as identify.
        val o = json.parseToJsonElement(http.post("$base/version_files/update", body)).jsonObject
        return o.mapValues { version(it.value.jsonObject) }
    }

    /** Category names valid for [type]. */
    fun categories(type: ProjectType): List<String> {
        // Downloads the full tag list on every call, then keeps names whose project_type matches
        // and whose header is exactly "categories". Duplicates are removed by distinct.
        val tags = json.parseToJsonElement(http.get("$base/tag/category")).jsonArray
        return tags.map { it.jsonObject }
            .filter { it.str("project_type") == type.api && it.str("header") == "categories" }
            .mapNotNull { it.str("name") }
            .distinct()
    }

    /**
     * id, project_id, and each file's url and filename are required, while version_type defaults
     * to "release" when absent.
     */
    private fun version(o: JsonObject): ProjectVersion = ProjectVersion(
        id = o.str("id")!!,
        projectId = o.str("project_id")!!,
        name = o.str("name") ?: "",
        number = o.str("version_number") ?: "",
        gameVersions = o.strList("game_versions"),
        loaders = o.strList("loaders"),
        type = o.str("version_type") ?: "release",
        published = o.str("date_published") ?: "",
        files = o["files"]?.jsonArray?.map { fe ->
            val f = fe.jsonObject
            // sha1 is null when the hashes object lacks it, size defaults to 0 and primary
            // defaults to false.
            VersionFile(
                url = f.str("url")!!,
                filename = f.str("filename")!!,
                sha1 = f["hashes"]?.jsonObject?.str("sha1"),
                size = f["size"]?.jsonPrimitive?.longOrNull ?: 0,
                primary = f["primary"]?.jsonPrimitive?.booleanOrNull ?: false
            )
        } ?: emptyList(),
        dependencies = o["dependencies"]?.jsonArray?.map { de ->
            val d = de.jsonObject
            // A dependency counts as required only when dependency_type is exactly "required"; any
            // other or missing value gives false.
            Dependency(
                projectId = d.str("project_id"),
                versionId = d.str("version_id"),
                required = d.str("dependency_type") == "required"
            )
        } ?: emptyList()
    )

    /**
     * Returns null for a missing key, JSON null, an array or an object. Numbers and booleans come
     * back as their text.
     */
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Skips non-primitive and null elements, and returns an empty list when the key is missing or
     * not an array.
     */
    private fun JsonObject.strList(key: String): List<String> =
        (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()

    /**
     * Form encoding turns spaces into "+", and the same encoding is used for both query values and
     * path segments.
     */
    private fun String.enc(): String = URLEncoder.encode(this, Charsets.UTF_8)
}
