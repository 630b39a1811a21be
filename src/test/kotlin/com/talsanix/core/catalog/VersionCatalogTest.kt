/*
 * Tests VersionCatalog and CachedText with a fake Downloader. The fake serves text from the served
 * map by URL and records each requested URL in asked; a URL that isn't served throws IOException.
 * Each source has a short key for its URL. Tests fill served before first touching the lazy
 * catalog, then check vanilla listing, cache refresh and fallback, and the per-loader selection
 * rules.
 */
package com.talsanix.core.catalog

import com.talsanix.core.install.Downloader
import com.talsanix.core.model.Loader
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.*
import org.junit.jupiter.api.io.TempDir

class VersionCatalogTest {
    @TempDir lateinit var dir: Path
    private val served = mutableMapOf<String, String>()
    private val asked = mutableListOf<String>()
    private val dl = object : Downloader {
        override fun download(url: String, targetFile: Path) {
            // The URL is recorded before the lookup, so failed downloads count in asked too.
            asked += url; Files.writeString(targetFile, served[url] ?: throw IOException(url))
        }
    }
    /**
     * Built lazily so it is created only after init and the test have filled served.
     */
    private val catalog by lazy { VersionCatalog(CachedText(dir, dl), CatalogUrls("m", "fg", "fl", "fm", "fp", "of", "nm")) }

    init {
        // releaseTime is "20" followed by 30 minus the index, so the times fall in list order. The
        // text starts with a byte order mark that the parser must tolerate.
        served["m"] = listOf(
            "25w01a" to "snapshot", "1.21.11" to "release", "1.21.1" to "release", "1.20.1" to "release",
            "1.13" to "release", "1.12.2" to "release", "b1.7" to "old_beta",
        ).mapIndexed { i, (id, t) -> """{"id":"$id","type":"$t","releaseTime":"20${30 - i}"}""" }
            .joinToString(",", "\uFEFF{\"versions\":[", "]}")
    }

    /**
     * A null loader version prints as "null". trim removes the trailing space when detail is
     * empty.
     */
    private fun rows(l: List<CatalogEntry>) = l.map { "${it.choice.minecraft} ${it.choice.loaderVersion} ${it.type} ${it.detail}".trim() }

    @Test
    fun `entries come through the cache and hide only snapshots`() {
        // Only the snapshot is hidden. The old_beta stays.
        assertEquals(listOf("1.21.11", "1.21.1", "1.20.1", "1.13", "1.12.2", "b1.7"),
            catalog.entries(Loader.VANILLA, showSnapshots = false).map { it.choice.minecraft })
        assertEquals(ReleaseType.OLD_BETA, catalog.entries(Loader.VANILLA, true).last().type)
        assertEquals(7, catalog.entries(Loader.VANILLA, true).size)
        // Three entries calls fetched the manifest once, so later calls read the cache.
        assertEquals(listOf("m"), asked)
    }

    @Test
    fun `cached text is downloaded only on refresh and falls back when that fails`() {
        val text = CachedText(dir.resolve("c"), dl)
        served["u"] = "one"
        assertEquals("one", text.get("u", "n", refresh = false))
        served["u"] = "two"
        // Without refresh, the cached "one" is returned even though the served text changed.
        assertEquals("one", text.get("u", "n", refresh = false))
        assertEquals("two", text.get("u", "n", refresh = true))
        served.remove("u")
        // The refresh download fails, and the last cached text is returned.
        assertEquals("two", text.get("u", "n", refresh = true))
        // The three downloads are the first get, the successful refresh and the failed refresh.
        assertEquals(3, asked.size)
        // The cache is keyed by name, so name "other" has no copy and the failed download
        // propagates.
        assertFailsWith<IOException> { text.get("u", "other", refresh = false) }
    }

    @Test
    fun `fabric pins the first stable loader except on the client release`() {
        // 0.17.0 is not stable, so 0.16.9 is the first stable loader and gets pinned.
        served["fl"] = """[{"version":"0.17.0","stable":false},{"version":"0.16.9","stable":true}]"""
        served["fg"] = """[{"version":"1.21.11","stable":true},{"version":"1.21.1","stable":true},{"version":"1.22-pre1","stable":false}]"""
        // 1.21.11 gets no pinned loader and its own detail line. An unstable game version is
        // listed as SNAPSHOT even though the manifest lacks it.
        assertEquals(listOf("1.21.11 null RELEASE Includes Fireout Client", "1.21.1 0.16.9 RELEASE",
            "1.22-pre1 0.16.9 SNAPSHOT"), rows(catalog.fabric()))
    }

    @Test
    fun `forge prefers recommended, falls back to metadata builds and starts at 1_13`() {
        // For 1.21.1 the recommended 52.0.1 beats the latest 52.0.9. 1.20.1 has only a latest.
        // Neither the 1.12.2 nor the snapshot promo is listed.
        served["fp"] = """{"promos":{"1.21.1-latest":"52.0.9","1.21.1-recommended":"52.0.1",""" +
            """"1.20.1-latest":"47.3.0","1.12.2-recommended":"14.23.5","25w01a-latest":"1"}}"""
        // For 1.13, which has no promo, the "-pre" build is skipped and 25.0.1 is used. 1.13.2 is
        // not in the manifest and does not appear.
        served["fm"] = "<version>1.13-25.0.2-pre</version><version>1.13-25.0.1</version><version>1.13.2-25.1</version>"
        assertEquals(listOf("1.21.1 52.0.1 RELEASE Recommended", "1.20.1 47.3.0 RELEASE Latest",
            "1.13 25.0.1 RELEASE Latest"), rows(catalog.forge()))
    }

    @Test
    fun `neoforge maps builds to games in mojang order with a beta fallback`() {
        served["nm"] = listOf("20.1.5", "21.1.70", "21.1.77", "21.1.80-beta", "21.11.0-beta", "21.11.1-beta", "19.1.1", "26.1.0.3")
            .joinToString("") { "<version>$it</version>" }
        assertEquals(listOf("1.21.11 21.11.1-beta RELEASE Beta", "1.21.1 21.1.77 RELEASE Latest",
            "1.20.1 20.1.5 RELEASE Latest", "26.1 26.1.0.3 RELEASE Latest"), rows(catalog.neoforge()))
        // The leading major and minor give "1.21" when the minor is 0, without a ".0".
        assertEquals("1.21", VersionCatalog.neoforgeMinecraft("21.0.5-beta"))
    }

    @Test
    fun `optifine takes the first full build and a preview only when alone`() {
        // Builds a download anchor whose f parameter carries the jar name.
        val link = { f: String -> "<a href=\"http://optifine.net/adloadx?f=$f&x=1\">" }
        // 1.21.1 offers a preview and two full builds, and the first full build wins. 1.21.4
        // offers only a preview, so that is used with a "Preview" detail. 1.9 has no links and
        // yields nothing.
        served["of"] = "<h2>Minecraft 1.21.1</h2>" + link("preview_OptiFine_1.21.1_HD_U_J2_pre1.jar") +
            link("OptiFine_1.21.1_HD_U_J1.jar") + link("OptiFine_1.21.1_HD_U_I9.jar") +
            "<h2>Minecraft 1.21.4</h2>" + link("preview_OptiFine_1.21.4_HD_U_J3_pre2.jar") + "<h2>Minecraft 1.9</h2>"
        assertEquals(listOf("1.21.1 OptiFine_1.21.1_HD_U_J1.jar RELEASE",
            "1.21.4 preview_OptiFine_1.21.4_HD_U_J3_pre2.jar RELEASE Preview"), rows(catalog.optifine()))
    }
}
