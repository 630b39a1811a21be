/*
 * Tests ContentInstaller over a FakeApi that answers Modrinth-style URLs from vers and identified,
 * plus a downloader that writes each file as a jar whose fabric.mod.json id is the file name. The
 * init block sets up a dependency cycle in which A needs B, and B needs A and C. It also registers
 * Fabric API under project id P7dR8mSH. Tests check the jars that land in mods, the titles and
 * dependency flags returned, the exact query strings sent, and how many downloads got records.
 */
package com.talsanix.core.modrinth

import com.talsanix.core.install.Downloader
import com.talsanix.core.model.Loader
import com.talsanix.core.model.VersionChoice
import com.talsanix.core.update.Sha1
import com.talsanix.core.vanilla.DownloadException
import com.talsanix.core.vanilla.FileFetcher
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class ContentInstallerTest {
    @TempDir lateinit var dir: Path
    private val vers = mutableMapOf<String, String>()
    private var identified = "{}"
    /**
     * p is the segment after "/project/", cut at the next slash or query. The "/version_files"
     * branch comes first because those URLs also contain "/version". Project metadata exists only
     * for the fabric-api slug and ids in vers; anything else fails with 404.
     */
    private val api = FakeApi { url ->
        val p = url.substringAfter("/project/").substringBefore('/').substringBefore('?')
        when {
            "/version_files" in url -> identified
            "/version" in url -> vers[p] ?: "[]"
            p == "fabric-api" -> """{"id":"P7dR8mSH","title":"Fabric API"}"""
            p in vers -> """{"id":"$p","title":"T$p"}"""
            else -> throw IOException("404")
        }
    }
    private val got = mutableListOf<String>()
    /** Each download is a jar whose fabric.mod.json id is the file's name. */
    private val ci = ContentInstaller(ModrinthClient(api, "http://m"), FileFetcher(object : Downloader {
        override fun download(url: String, targetFile: Path) {
            got += url
            ZipOutputStream(Files.newOutputStream(targetFile)).use {
                it.putNextEntry(ZipEntry("fabric.mod.json"))
                it.write("""{"id":"${url.substringAfterLast('/').removeSuffix(".jar")}"}""".toByteArray())
            }
        }
    }))
    private val fabric = VersionChoice("1.21", Loader.FABRIC)
    /**
     * Sorted file names in dir/mods, for order-independent comparisons.
     */
    private fun mods() = Files.list(dir.resolve("mods")).use { s -> s.map { "${it.fileName}" }.sorted().toList() }

    init {
        // A and B need each other, so install must stop revisiting projects it has already
        // handled.
        vers["A"] = "[${ver("a", "A", deps = listOf("B"))}]"
        vers["B"] = "[${ver("b", "B", deps = listOf("A", "C"))}]"
        vers["C"] = "[${ver("c", "C")}]"
        vers["P7dR8mSH"] = "[${ver("fabric-api", "P7dR8mSH")}]"
    }

    @Test
    fun `a mod goes in with its dependencies once each and Fabric API`() {
        val files = ci.install("A", "Mod A", ProjectType.MOD, fabric, dir)
        // The requested mod comes first with dependency false, then its dependencies, then Fabric
        // API. Dependency titles come from the project lookup's "T$p".
        assertEquals(listOf("Mod A" to false, "TB" to true, "TC" to true, "Fabric API" to true), files.map { it.title to it.dependency })
        assertEquals(listOf("a.jar", "b.jar", "c.jar", "fabric-api.jar"), mods())
        // Four downloads despite the A–B cycle, so each jar is fetched once.
        assertEquals(4, got.size)
    }

    @Test
    fun `compatible version prefers a release and asks for the loaders the profile runs`() {
        // s1 is a beta and s2 a release; the release wins even though it is listed second.
        vers["S"] = "[${ver("s1", "S", "beta")},${ver("s2", "S")}]"
        assertEquals("s2", ci.compatibleVersion("S", ProjectType.SHADER, VersionChoice("1.21", Loader.OPTIFINE))!!.id)
        // An OPTIFINE profile asks only for optifine shaders.
        assertTrue(api.calls.last().endsWith("version?loaders=[\"optifine\"]&game_versions=[\"1.21\"]"))
        vers["S"] = "[${ver("s1", "S", "beta")}]"
        assertEquals("s1", ci.compatibleVersion("S", ProjectType.SHADER, fabric)!!.id)
        // A Fabric profile asks for iris and optifine shaders; with only a beta available, the
        // beta is returned.
        assertTrue(api.calls.last().endsWith("version?loaders=[\"iris\",\"optifine\"]&game_versions=[\"1.21\"]"))
        ci.compatibleVersion("S", ProjectType.RESOURCE_PACK, fabric)
        // Resource packs are queried without any loader filter.
        assertTrue(api.calls.last().endsWith("version?game_versions=[\"1.21\"]"))
        // A project with no matching versions gives null.
        assertEquals(null, ci.compatibleVersion("none", ProjectType.MOD, fabric))
    }

    @Test
    fun `install refuses modpacks and loaderless mods and keeps what the folder has`() {
        // Modpacks are refused, and so are mods for a VersionChoice without a loader.
        assertFailsWith<IllegalArgumentException> { ci.install("A", "A", ProjectType.MODPACK, fabric, dir) }
        assertFailsWith<IllegalArgumentException> { ci.install("A", "A", ProjectType.MOD, VersionChoice("1.21"), dir) }
        ci.install("P7dR8mSH", "Fabric API", ProjectType.MOD, fabric, dir)
        Files.writeString(dir.resolve("mods/c.jar"), "mine")
        // c.jar already exists, so nothing is downloaded and its content stays. Fabric API,
        // installed just before, is not listed again.
        assertEquals(listOf("C"), ci.install("C", "C", ProjectType.MOD, fabric, dir).map { it.title })
        assertEquals(1, got.size)
        assertEquals("mine", Files.readString(dir.resolve("mods/c.jar")))
        // A project with no versions at all ends in IllegalStateException.
        assertFailsWith<IllegalStateException> { ci.install("none", "None", ProjectType.MOD, fabric, dir) }
    }

    @Test
    fun `missing dependencies are found in one lookup and the rest handed back`() {
        val mods = Files.createDirectories(dir.resolve("mods"))
        val mod = Files.writeString(mods.resolve("m.jar"), "m")
        val x = Files.writeString(mods.resolve("x.jar"), "x")
        // Both local jars are identified by SHA-1. M needs X, which is already present, and B,
        // which pulls in A and C.
        identified = """{"${Sha1.of(mod)}":${ver("m", "M", deps = listOf("X", "B"))},"${Sha1.of(x)}":${ver("x", "X")}}"""
        vers["X"] = "[]"
        // The result shows how the missing ids are satisfied: "c" by c.jar, which arrives through
        // B; the fabric-api ids by Fabric API; and the last two are handed back as notFound.
        val r = ci.installDependencies(mod, listOf("c", "fabric-api-base", "fabric-networking-api-v1", "fabric-language-kotlin", "gone"),
            listOf(x), fabric, dir)
        // Both jars are identified in a single POST carrying both hashes.
        assertEquals(1, api.calls.count { it.startsWith("POST") && Sha1.of(mod) in it && Sha1.of(x) in it })
        assertEquals(listOf("a.jar", "b.jar", "c.jar", "fabric-api.jar"), r.installed.map { "${it.path.fileName}" }.sorted())
        assertEquals(listOf("fabric-language-kotlin", "gone"), r.notFound)
        // Fabric API's project is looked up once, even though two fabric-api ids are missing.
        assertEquals(1, api.calls.count { it.endsWith("/project/fabric-api") })
    }

    @Test
    fun `update replaces the old jar only once the new one arrived`() {
        val old = Files.writeString(Files.createDirectories(dir.resolve("mods")).resolve("old.jar"), "old")
        // A SHA-1 of forty zeros cannot match the downloaded bytes.
        val bad = ModrinthClient(FakeApi { ver("n", "N", sha1 = "0".repeat(40)) }).version("n")
        assertFailsWith<DownloadException> { ci.update(old, bad) }
        // The failed update leaves the old jar in place and writes no new file.
        assertEquals(listOf("old.jar"), mods())
        // A successful update returns the new jar's path, and the old jar is removed.
        assertEquals(dir.resolve("mods/n.jar"), ci.update(old, ModrinthClient(FakeApi { ver("n", "N") }).version("n")))
        assertEquals(listOf("n.jar"), mods())
    }
}
