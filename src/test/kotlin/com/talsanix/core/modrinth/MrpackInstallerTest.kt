/*
 * Tests MrpackInstaller on .mrpack archives built by pack, each a zip holding modrinth.index.json
 * plus any override entries. The downloader fake writes each URL as the file's content and records
 * it, and file hashes that URL text with SHA-1, so downloads verify unless a test overrides the
 * hash. Tests check the loader chosen from the index dependencies, which files are fetched,
 * progress reporting, override precedence, and that unsafe entries fail before anything is
 * written.
 */
package com.talsanix.core.modrinth

import com.talsanix.core.install.Downloader
import com.talsanix.core.model.Loader
import com.talsanix.core.model.VersionChoice
import com.talsanix.core.vanilla.FileFetcher
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

class MrpackInstallerTest {
    @TempDir lateinit var dir: Path
    private val game by lazy { dir.resolve("game") }
    private val got = mutableListOf<String>()
    private val mr = MrpackInstaller(FileFetcher(object : Downloader {
        override fun download(url: String, targetFile: Path) { got += url; Files.writeString(targetFile, url) }
    }))

    private fun sha1(s: String) = MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    /**
     * fileSize is the URL length because the downloaded content is the URL text; sha1 = null
     * leaves hashes empty.
     */
    private fun file(path: String, url: String = "https://cdn/$path", sha1: String? = sha1(url), client: String = "required") =
        """{"path":"$path","downloads":["$url"],"hashes":{${sha1?.let { "\"sha1\":\"$it\"" } ?: ""}},"fileSize":${url.length},"env":{"client":"$client"}}"""
    private fun pack(deps: String, vararg files: String, entries: Map<String, String> = emptyMap()): Path =
        dir.resolve("p.mrpack").also { p ->
            ZipOutputStream(Files.newOutputStream(p)).use { z ->
                (entries + ("modrinth.index.json" to """{"name":"Pack","dependencies":{"minecraft":"1.21"$deps},"files":[${files.joinToString(",")}]}"""))
                    .forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()) }
            }
        }

    @Test
    fun `a pack is downloaded and its overrides copied over it`() {
        // The index names both fabric-loader and forge. srv.jar is marked unsupported on the
        // client.
        val p = pack(""","fabric-loader":"0.16","forge":"52"""", file("mods/a.jar"), file("mods/srv.jar", client = "unsupported"), file("config/x.txt"),
            entries = mapOf("overrides/config/x.txt" to "o", "overrides/options.txt" to "o", "client-overrides/options.txt" to "c"))
        // The callback receives (done, total) byte counts; the last pair should equal (total,
        // total).
        var last = 0L to 0L
        val plan = mr.install(p, game) { d, t -> last = d to t }
        assertEquals(VersionChoice("1.21", Loader.FABRIC, "0.16"), plan.version)
        assertEquals(listOf("https://cdn/mods/a.jar", "https://cdn/config/x.txt"), got)
        assertEquals(plan.totalBytes to plan.totalBytes, last)
        // overrides/ replaces the downloaded config/x.txt, and client-overrides/ is applied after
        // overrides/, so options.txt holds "c".
        assertEquals(listOf("https://cdn/mods/a.jar", "o", "c"), listOf("mods/a.jar", "config/x.txt", "options.txt").map { Files.readString(game.resolve(it)) })
        // Files marked unsupported on the client are never written.
        assertEquals(false, Files.exists(game.resolve("mods/srv.jar")))
    }

    @Test
    fun `plan picks the loader and refuses unsafe files`() {
        // NeoForge is chosen when both forge and neoforge are listed.
        assertEquals(Loader.NEOFORGE, mr.plan(pack(""","forge":"1","neoforge":"2""""), game).version.loader)
        // Without a loader dependency, the plan is plain vanilla 1.21.
        assertEquals(VersionChoice("1.21"), mr.plan(pack(""), game).version)
        // quilt-loader is not supported.
        assertFailsWith<IllegalStateException> { mr.plan(pack(""","quilt-loader":"1""""), game) }
        // Rejected entries: a plain http URL, a missing sha1, and two paths that climb out of the
        // game folder.
        for (bad in listOf(file("a.jar", url = "http://cdn/a.jar"), file("a.jar", sha1 = null), file("../evil.jar"), file("mods/../../evil.jar"))) {
            assertFailsWith<IllegalArgumentException> { mr.install(pack("", bad), game) { _, _ -> } }
        }
        assertEquals(emptyList(), got)
        // Validation happens before any download, and the game folder is never created.
        assertEquals(false, Files.exists(game))
    }
}
