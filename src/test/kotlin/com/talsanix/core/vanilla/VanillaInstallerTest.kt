/*
 * Checks VanillaInstaller against a Downloader backed by the web map, which logs each URL in got
 * and can be switched offline. serveVersion publishes a version manifest, a version JSON and every
 * file it names, with matching SHA-1 and size. The tests then check where files land, what gets
 * fetched again, how bad checksums, seed folders and offline runs are handled, and FileFetcher on
 * its own.
 */
package com.talsanix.core.vanilla

import com.talsanix.core.install.Downloader
import com.talsanix.core.launch.MinecraftLayout
import com.talsanix.core.platform.HostPlatform
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.*
import kotlin.test.*
import org.junit.jupiter.api.io.TempDir

class VanillaInstallerTest {
    @TempDir lateinit var t: Path
    private val web = mutableMapOf<String, ByteArray>()
    private val got = mutableListOf<String>()
    private var offline = false
    private val dl = object : Downloader {
        override fun download(url: String, targetFile: Path) {
            if (offline) throw IOException("offline")
            // A URL not in web fails like a 404.
            got += url; targetFile.writeBytes(web[url] ?: throw IOException("404"))
        }
    }
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-1").digest(b).joinToString("") { "%02x".format(it) }
    /**
     * Stores the body under url and returns the url, sha1 and size fields of a download entry. A
     * given sha replaces the real hash.
     */
    private fun d(url: String, body: String, sha: String? = null) = body.toByteArray().let { web[url] = it
        """"url":"$url","sha1":"${sha ?: sha(it)}","size":${it.size}""" }
    private fun inst(root: String, seed: Path? = null) =
        VanillaInstaller(MinecraftLayout(t.resolve(root)), dl, seed, "http://m/manifest", "http://r", log = {})

    private fun serveVersion(libSha: String? = null) {
        val nk = HostPlatform.current.nativesKey
        // The asset object is served under the first two characters of its hash, then the full
        // hash.
        val obj = "sound".toByteArray(); val h = sha(obj); web["http://r/${h.take(2)}/$h"] = obj
        // The c.d:e:2 library has only a Maven base URL. Its path is built from the name, and its
        // checksum comes from the .sha1 file next to it.
        web["http://mvn/c/d/e/2/e-2.jar"] = "maven".toByteArray()
        web["http://mvn/c/d/e/2/e-2.jar.sha1"] = "${sha("maven".toByteArray())}  e-2.jar".toByteArray()
        // x:y:1 is allowed only on an OS named none, so it is never installed. The natives entry
        // is keyed by the host platform, so it applies on any machine.
        val json = """{"id":"1.0","javaVersion":{"component":"java-runtime-gamma"},"downloads":{"client":{${d("http://m/c.jar", "client")}}},
            "libraries":[{"name":"a:b:1","downloads":{"artifact":{"path":"a/b/1/b-1.jar",${d("http://m/b.jar", "lib", libSha)}}}},
            {"name":"c.d:e:2","url":"http://mvn/"},{"name":"x:y:1","rules":[{"action":"allow","os":{"name":"none"}}]},
            {"name":"n:nat:3","natives":{"$nk":"natives-$nk"},"downloads":{"classifiers":{"natives-$nk":{"path":"n/nat-$nk.jar",${d("http://m/n.jar", "nat")}}}}}],
            "logging":{"client":{"file":{"id":"log.xml",${d("http://m/log", "<x/>")}}}},
            "assetIndex":{"id":"5",${d("http://m/5", """{"objects":{"a/b.ogg":{"hash":"$h","size":5}}}""")}}}"""
        web["http://m/manifest"] = """{"versions":[{"id":"1.0",${d("http://m/1.0.json", json)}}]}""".toByteArray()
    }

    private fun files(root: String) = t.resolve(root).let { r -> Files.walk(r).use { s -> s.filter { it.isRegularFile() }.map { r.relativize(it).invariantSeparatorsPathString }.toList().toSet() } }

    @Test
    fun `install fetches every file into the layout, a second run downloads nothing, a verifying one repairs`() {
        serveVersion()
        val progress = mutableListOf<Pair<Long, Long>>()
        val i = inst("mc")
        i.install("1.0") { d, tot -> progress += d to tot }
        val nk = HostPlatform.current.nativesKey
        assertEquals(setOf("versions/version_manifest_v2.json", "versions/1.0/1.0.json", "versions/1.0/1.0.jar",
            "libraries/a/b/1/b-1.jar", "libraries/c/d/e/2/e-2.jar", "libraries/n/nat-$nk.jar", "assets/log_configs/log.xml",
            "assets/indexes/5.json", "assets/objects/${sha("sound".toByteArray()).let { "${it.take(2)}/$it" }}"), files("mc"))
        assertEquals("maven", t.resolve("mc/libraries/c/d/e/2/e-2.jar").readText())
        // 21 is the sum of the declared sizes: client 6, library 3, natives 3, log config 4 and
        // sound 5. The Maven jar declares no size, so its 5 bytes show up only in the final 26.
        assertEquals(0L to 21L, progress.first()); assertEquals(26L to 26L, progress.last())
        // Every file is present with the right size, so a plain second run downloads nothing.
        got.clear(); i.install("1.0"); assertEquals(emptyList(), got)
        val jar = t.resolve("mc/versions/1.0/1.0.jar"); jar.writeText("damage")
        // With verifyHashes on, the damaged jar fails its SHA-1 and is fetched again.
        i.install("1.0", verifyHashes = true); assertEquals("client", jar.readText())
        assertEquals("java-runtime-gamma", i.javaComponent("1.0"))
    }

    @Test
    fun `a wrong SHA-1 is refused and leaves nothing at the target`() {
        // The declared hash does not match the served bytes.
        serveVersion(libSha = "0".repeat(40))
        val e = assertFailsWith<DownloadException> { inst("mc").install("1.0") }
        assertContains(e.message!!, "checksum")
        assertFalse(t.resolve("mc/libraries/a/b/1").listDirectoryEntries().any())
    }

    @Test
    fun `a seed install is copied, not downloaded`() {
        serveVersion(); inst("seed").install("1.0"); got.clear()
        // Only the Maven jar's .sha1 is fetched. Everything else is copied from the seed, and the
        // version manifest is not fetched at all.
        inst("mc", t.resolve("seed")).install("1.0")
        assertEquals(listOf("http://mvn/c/d/e/2/e-2.jar.sha1"), got)
        assertEquals(files("seed") - "versions/version_manifest_v2.json", files("mc"))
    }

    @Test
    fun `offline a usable version json is kept, a missing one fails, an unknown version fails`() {
        serveVersion(); val i = inst("mc"); i.install("1.0")
        offline = true
        // Offline, an existing version JSON is returned even with verify on. A fresh root has
        // nothing to fall back on.
        assertEquals(t.resolve("mc/versions/1.0/1.0.json"), i.ensureVersionJson("1.0", verify = true))
        assertFailsWith<DownloadException> { inst("other").install("1.0") }
        offline = false
        assertEquals("Minecraft 9.9 was not found in Mojang's version list.",
            assertFailsWith<IllegalStateException> { i.install("9.9") }.message)
        // A version JSON without javaVersion gives the default Java component.
        t.resolve("mc/versions/1.0/1.0.json").writeText("""{"id":"1.0"}""")
        assertEquals(VanillaInstaller.DEFAULT_JAVA_COMPONENT, i.javaComponent("1.0"))
    }

    @Test
    fun `the fetcher checks size and a published SHA-1, and needs only what differs`() {
        val f = FileFetcher(dl); val x = t.resolve("x")
        web["u"] = "abc".toByteArray(); web["u.sha1"] = "beef".toByteArray()
        // "abc" is 3 bytes, so a task that expects 4 fails on size. With size 3, the published
        // .sha1 body beef does not match, and neither failure leaves a file behind.
        assertContains(assertFailsWith<DownloadException> { f.fetch(FileTask("u", x, null, 4)) }.message!!, "expected 4 bytes")
        val bySha = FileTask("u", x, null, 3, sha1Url = "u.sha1")
        assertContains(assertFailsWith<DownloadException> { f.fetch(bySha) }.message!!, "checksum")
        assertEquals(emptyList(), t.listDirectoryEntries())
        assertTrue(f.needs(bySha, false))
        x.writeText("xyz")
        // Without verify only the size is checked, and xyz has the right 3 bytes. With verify on,
        // the hash from u.sha1 does not match.
        assertFalse(f.needs(bySha, false)); assertTrue(f.needs(bySha, true))
        // When the .sha1 cannot be fetched, an existing file of the right size counts as good.
        assertFalse(f.needs(bySha.copy(sha1Url = "gone"), true))
        // A declared size of 9 differs from the file's 3 bytes, so the file is needed again.
        assertTrue(f.needs(FileTask("u", x, null, 9), false))
    }
}
