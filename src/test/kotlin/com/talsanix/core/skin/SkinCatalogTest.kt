/*
 * Checks SkinCatalog over an in-memory HttpApi and Downloader that answer from the pages and files
 * maps and log every URL in gets, so tests can assert which requests were made. It covers gallery
 * search and paging, the cape list, a player's skin and cape looked up through the profile and
 * session hosts, and downloads that reach the cache only after passing the skin or cape checks.
 */
package com.talsanix.core.skin

import com.talsanix.core.install.Downloader
import com.talsanix.core.modrinth.HttpApi
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlin.io.path.listDirectoryEntries
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class SkinCatalogTest {
    @TempDir lateinit var dir: Path
    private val gets = mutableListOf<String>()
    private val pages = mutableMapOf<String, String>()
    private val files = mutableMapOf<String, Path>()
    private val h1 = "a".repeat(32)
    private val h2 = "b".repeat(64)
    private val http = object : HttpApi {
        // Any URL not in pages fails the way a missing page would, with an IOException that
        // mentions HTTP 404.
        override fun get(url: String) = pages[url.also { gets += it }] ?: throw IOException("GET $url: HTTP 404")
        override fun post(url: String, jsonBody: String) = error("no post")
    }
    private val downloader = object : Downloader {
        override fun download(url: String, targetFile: Path) {
            gets += url
            Files.copy(files.getValue(url), targetFile)
        }
    }
    private val cache get() = dir.resolve("cache")
    /**
     * This is lazy because JUnit fills dir only after the instance is built. The three base URLs
     * are the gallery, profile and session hosts that the page keys below start with.
     */
    private val catalog by lazy { SkinCatalog(http, downloader, cache, "https://g", "https://m", "https://s") }
    private fun tex(h: String) = "${OnlineSkin.TEXTURES}/$h"

    @Test
    fun `a gallery skin is found and downloaded into the cache`() {
        // The query is trimmed, sent with size 24, and its space is encoded as +. Of the five
        // entries, only u1 and the entry without a uuid are kept. The entry without a uuid takes
        // its texture hash as its id and is reported as UNTITLED. The bad hash, the nameless entry
        // reusing h1 and the bare string are dropped.
        pages["https://g/skins?size=24&filter=cool+cat"] = """{"skins":[{"uuid":"u1","name":"Cat","texture":"$h1"},
            {"name":"steve-a1b2c3","texture":"$h2"},{"name":"x","texture":"NOTAHASH"},{"uuid":"u9","texture":"$h1"},"junk"],
            "pagination":{"next":{"after":"cur 2"}}}"""
        val page = catalog.gallery(" cool cat ")
        assertEquals(listOf("u1" to "Cat", h2 to SkinCatalog.UNTITLED), page.skins.map { it.id to it.name })
        assertEquals("cur 2", page.next)
        files[tex(h1)] = png(dir, 64, 64)
        val file = catalog.download(page.skins[0])
        assertEquals(cache.resolve("$h1.png"), file)
        assertEquals(Files.size(files[tex(h1)]!!), Files.size(file))
        gets.clear()
        // The second download finds cache/h1.png already there and makes no request.
        assertEquals(file, catalog.download(page.skins[0]))
        assertEquals(emptyList(), gets)
    }

    @Test
    fun `paging continues from the cursor and stops on a page with nothing usable`() {
        // The blank query is left out and the cursor is URL-encoded. No entry on the page is
        // usable, so the result is empty with no next cursor, even though the page names c3.
        pages["https://g/skins?size=5&after=c%2F1"] = """{"skins":[{"texture":"bad"}],"pagination":{"next":{"after":"c3"}}}"""
        assertEquals(SkinResults(emptyList(), null), catalog.gallery("  ", "c/1", 5))
        // Private capes and capes without a hash are dropped. A cape without a uuid takes its hash
        // as its id.
        pages["https://g/capes"] = """{"capes":[{"uuid":"c1","alias":"Migrator","hash":"$h1","support":"public"},
            {"alias":"Vanilla","hash":"$h2","support":"public"},{"alias":"Secret","hash":"$h2","support":"private"},
            {"alias":"Nohash","support":"public"}]}"""
        assertEquals(listOf("Migrator", "Vanilla"), catalog.capes().map { it.name })
        // The filter matches the alias regardless of case.
        assertEquals(listOf(OnlineCape(h2, "Vanilla", h2, SkinSource.GALLERY)), catalog.capes("VAN"))
    }

    @Test
    fun `a player's skin and cape come from the profile's textures property`() {
        // Each hash is the last path segment of its texture URL. The slim flag follows the skin's
        // metadata model.
        val textures = """{"textures":{"SKIN":{"url":"http://tx/$h1","metadata":{"model":"slim"}},"CAPE":{"url":"http://tx/$h2"}}}"""
        pages["https://m/users/profiles/minecraft/Notch"] = """{"id":"id1","name":"Notch"}"""
        pages["https://s/session/minecraft/profile/id1"] =
            """{"properties":[{"name":"textures","value":"${Base64.getEncoder().encodeToString(textures.toByteArray())}"}]}"""
        assertEquals(OnlineSkin("id1", "Notch", h1, SkinSource.PLAYER, slim = true), catalog.player(" Notch "))
        assertEquals(OnlineCape("id1", "Notch's cape", h2, SkinSource.PLAYER), catalog.playerCape("Notch"))
        // A profile with no session page gives null rather than an error, and so does an unknown
        // name.
        pages["https://m/users/profiles/minecraft/Jeb_"] = """{"id":"id2"}"""
        assertNull(catalog.player("Jeb_"))
        assertNull(catalog.playerCape("Nobody"))
        gets.clear()
        // A name containing a space is rejected before any request is sent.
        assertNull(catalog.player("no way"))
        assertEquals(emptyList(), gets)
    }

    @Test
    fun `downloads are validated before they are cached`() {
        // Only the top 16 rows are painted, so the image has a valid size but no body.
        files[tex(h1)] = png(dir, 64, 64, "head.png", ::headOnly)
        val skin = OnlineSkin("x", "x", h1, SkinSource.GALLERY)
        assertEquals("This texture is only a head, not a full skin.",
            assertFailsWith<IllegalArgumentException> { catalog.download(skin) }.message)
        // 64x64 is not a cape size. Neither refusal leaves anything in the cache.
        files[tex(h2)] = png(dir, 64, 64, "cape.png")
        val cape = OnlineCape("c", "c", h2, SkinSource.GALLERY)
        assertFailsWith<IllegalArgumentException> { catalog.downloadCape(cape) }
        assertEquals(emptyList(), cache.listDirectoryEntries())
        files[tex(h2)] = png(dir, 64, 32)
        assertEquals(cache.resolve("cape-$h2.png"), catalog.downloadCape(cape))
        assertTrue(Files.isRegularFile(cache.resolve("cape-$h2.png")))
    }
}
