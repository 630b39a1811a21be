package com.talsanix.core.modrinth

import com.talsanix.core.model.Loader
import java.net.URLDecoder
import kotlin.test.Test
import kotlin.test.assertEquals

/** An HttpApi answering from [answer]; keeps every request as "GET url" or "POST url body". */
class FakeApi(val answer: (String) -> String) : HttpApi {
    /**
     * Calls in the order made; last() is the most recent.
     */
    val calls = mutableListOf<String>()
    /**
     * A call is recorded only after answer returns, so a throwing answer records nothing. POST
     * bodies are kept as sent.
     */
    override fun get(url: String) = answer(url).also { calls += "GET ${URLDecoder.decode(url, Charsets.UTF_8)}" }
    override fun post(url: String, jsonBody: String) = answer(url).also { calls += "POST $url $jsonBody" }
}

/**
 * For example, ver("a", "A", deps = listOf("B")) gives version_number "1.a" and file a.jar, with
 * "opt" optional and B required. With no sha1, the hashes key is left out.
 */
fun ver(id: String, proj: String, type: String = "release", deps: List<String> = emptyList(), sha1: String? = null) =
    """{"id":"$id","project_id":"$proj","version_number":"1.$id","version_type":"$type","loaders":["fabric"],
    "files":[{"url":"https://cdn/$id.jar","filename":"$id.jar","size":0${sha1?.let { ",\"hashes\":{\"sha1\":\"$it\"}" } ?: ""}}],
    "dependencies":[{"project_id":"opt","dependency_type":"optional"}${deps.joinToString("") { """,{"project_id":"$it","dependency_type":"required"}""" }}]}"""

class ModrinthClientTest {
    @Test
    fun `search sends the facets and maps the hits`() {
        val api = FakeApi {
            """{"total_hits":41,"hits":[{"project_id":"AAA","title":"Sodium","author":"jelly","downloads":7,
            "categories":["optimization"],"versions":["1.21"],"featured_gallery":"","gallery":["https://g/1.png"]}]}"""
        }
        // Offset 20 and limit 20 both appear in the query, and the loader "fabric" is sent as a
        // categories facet.
        val page = ModrinthClient(api, "http://m").search("fast mod", ProjectType.MOD, listOf("magic"), "1.21", "fabric",
            SortIndex.DOWNLOADS, offset = 20)
        // Facet order is project type, categories, game version, then loader.
        assertEquals("GET http://m/search?query=fast mod&facets=[[\"project_type:mod\"],[\"categories:magic\"]," +
            "[\"versions:1.21\"],[\"categories:fabric\"]]&index=downloads&offset=20&limit=20", api.calls.single())
        assertEquals(41, page.total)
        val hit = page.hits.single()
        // With no slug in the hit, slug equals project_id. With an empty featured_gallery,
        // imageUrl is the first gallery entry.
        assertEquals(listOf("AAA", "AAA", "Sodium", "jelly", "https://g/1.png"), listOf(hit.id, hit.slug, hit.title, hit.author, hit.imageUrl))
        assertEquals(listOf(listOf("optimization"), listOf("1.21")), listOf(hit.categories, hit.gameVersions))
        assertEquals(7, hit.downloads)
    }

    @Test
    fun `project, versions, hash lookups and categories`() {
        val api = FakeApi { url ->
            when {
                "/version_files" in url -> """{"h1":${ver("v1", "P1", deps = listOf("D"))}}"""
                "/project/p/version" in url -> "[${ver("v2", "P", "beta")}]"
                "/version/" in url -> ver("v3", "P")
                "/tag/" in url -> """[{"name":"magic","project_type":"mod","header":"categories"},{"name":"magic","project_type":"mod","header":"categories"},
                    {"name":"8x","project_type":"resourcepack","header":"categories"},{"name":"x","project_type":"mod","header":"features"}]"""
                else -> """{"id":"P","slug":"p","title":"T","project_type":"mod","license":{"id":"MIT"},"gallery":[{"url":"https://g"}]}"""
            }
        }
        val m = ModrinthClient(api, "http://m")
        val p = m.project("p")
        // pageUrl is built from the project type and slug.
        assertEquals(listOf("P", "T", "MIT", "https://modrinth.com/mod/p"), listOf(p.id, p.title, p.license, p.pageUrl))
        assertEquals(listOf("https://g"), p.gallery)
        val v = m.versions("p", listOf("fabric", "quilt"), listOf("1.21")).single()
        // The loaders and game_versions filters are sent as JSON arrays, in that order.
        assertEquals("GET http://m/project/p/version?loaders=[\"fabric\",\"quilt\"]&game_versions=[\"1.21\"]", api.calls.last())
        assertEquals(listOf("v2", "beta", "v2.jar", "https://cdn/v2.jar"), listOf(v.id, v.type, v.primaryFile!!.filename, v.primaryFile!!.url))
        m.versions("p")
        // With no filters, the version URL has no query string.
        assertEquals("GET http://m/project/p/version", api.calls.last())
        assertEquals("v3", m.version("v3").id)

        val known = m.identify(listOf("h1", "h2"))
        assertEquals("POST http://m/version_files {\"hashes\":[\"h1\",\"h2\"],\"algorithm\":\"sha1\"}", api.calls.last())
        // The required flag is true only for dependency_type "required".
        assertEquals(listOf(Dependency("opt", null, false), Dependency("D", null, true)), known.getValue("h1").dependencies)
        assertEquals("P1", m.latestFor(listOf("h1"), listOf("fabric"), emptyList()).getValue("h1").projectId)
        // latestFor posts to /version_files/update with the hashes, the loaders and an empty
        // game_versions list.
        assertEquals("POST http://m/version_files/update {\"hashes\":[\"h1\"],\"algorithm\":\"sha1\",\"loaders\":[\"fabric\"],\"game_versions\":[]}",
            api.calls.last())
        val before = api.calls.size
        assertEquals(emptyMap(), m.identify(emptyList()))
        assertEquals(emptyMap(), m.latestFor(emptyList(), listOf("fabric"), listOf("1.21")))
        // Empty hash lists return empty maps without sending any request.
        assertEquals(before, api.calls.size)

        // Only mod "categories" tags are kept, each once: the duplicate "magic" collapses, and
        // "8x" (resourcepack) and "x" (features) are dropped.
        assertEquals(listOf("magic"), m.categories(ProjectType.MOD))
        // loaderName in Loader declaration order; the first and last entries have no Modrinth
        // name.
        assertEquals(listOf(null, "fabric", "forge", "neoforge", null), Loader.entries.map(ModrinthClient::loaderName))
    }
}
