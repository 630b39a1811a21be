/*
 * Exercises ModpackInstaller against a fake release table and an in-memory object store. publish
 * builds a manifest whose files are each split into two SHA-256-addressed parts, stores the parts
 * and the manifest bytes in objects, and sets rows to the one release row the HTTP fake returns.
 * The downloader fake serves only from objects and records each fetched name in got, so tests can
 * see exactly what was downloaded. The offline and space fields let a test force a network failure
 * or a full disk. Each test then checks what prepare returns, the files under dir, the recorded
 * installed version and looksIntact.
 */
package com.talsanix.core.modpacks

import com.talsanix.core.auth.AuthHttp
import com.talsanix.core.auth.HttpResult
import com.talsanix.core.install.Downloader
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.io.TempDir

class ModpackInstallerTest {
    @TempDir lateinit var root: Path
    private val profile = OptimisationProfile.PURE_FPS
    /**
     * Install folder the tests expect for PURE_FPS; read and state look only here.
     */
    private val dir by lazy { root.resolve("fireout-pure-fps") }
    private var rows = "[]"
    private var offline = false
    /**
     * Reported to the installer as usable disk space; Long.MAX_VALUE never blocks an install, and
     * 0 forces DiskSpace.
     */
    private var space = Long.MAX_VALUE
    private val objects = mutableMapOf<String, ByteArray>()
    private val got = mutableListOf<String>()
    private val http = object : AuthHttp {
        override fun get(url: String, bearer: String?) =
            if (offline) throw IOException("offline") else HttpResult(200, rows).also { assertTrue("slug=eq.pure-fps" in url) }
        override fun postForm(url: String, fields: Map<String, String>) = TODO()
        override fun postJson(url: String, json: String, bearer: String?) = TODO()
        override fun putJson(url: String, json: String, bearer: String) = TODO()
        override fun delete(url: String, bearer: String) = TODO()
        override fun postMultipart(url: String, bearer: String, fields: Map<String, String>, file: Path) = TODO()
        override fun download(url: String, target: Path) = TODO()
    }
    private val mi by lazy {
        ModpackInstaller(ModpackReleases(http, "http://rel/", "key"), object : Downloader {
            override fun download(url: String, targetFile: Path) {
                // Records the last URL segment (a part hash or manifest name); an unknown URL
                // throws IOException("404") as a missing object would.
                got += url.substringAfterLast('/'); Files.write(targetFile, objects[url] ?: throw IOException("404"))
            }
        }, root, usableSpace = { space })
    }

    /**
     * Lowercase hex SHA-256, the form used for part names and manifest hashes.
     */
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** Publishes [files] (each split into two parts) as [version]; [edit] may spoil the manifest. */
    private fun publish(version: String, files: Map<String, String>, loader: String = "fabric",
                        edit: (ModpackManifest) -> ModpackManifest = { it }): ModpackManifest {
        val base = "http://rel/storage/v1/object/public/b/p/"
        val m = ModpackManifest(1, "pure-fps", version, "1.21", loader, "0.16", files.map { (path, text) ->
            val b = text.toByteArray()
            // Splits at the midpoint, so "same" becomes "sa" and "me", and "ab" becomes "a" and
            // "b". Each part is stored under its own hash.
            val parts = listOf(b.copyOf(b.size / 2), b.copyOfRange(b.size / 2, b.size)).map { p ->
                objects[base + sha(p)] = p; ManifestPart(sha(p), p.size.toLong(), sha(p))
            }
            ManifestFile(path, b.size.toLong(), sha(b), parts)
        })
        // edit affects only the published bytes, and the returned manifest is unedited. The row's
        // last field is the SHA-256 of the edited bytes, so an edit does not break the manifest
        // hash itself.
        val bytes = Json.encodeToString(edit(m)).toByteArray()
        objects[base + "m$version.json"] = bytes
        // Each publish replaces rows, so only the newest release is ever listed.
        rows = Json.encodeToString(listOf(ProfileRelease("pure-fps", "Pure", "", "1.21", loader, "0.16", version, "b", "p",
            "m$version.json", 1, 0, sha(bytes))))
        return m
    }

    private fun read(path: String) = Files.readString(dir.resolve(path))
    /**
     * Version the installer recorded after its last successful prepare; the !! assumes something
     * is installed.
     */
    private fun state() = mi.installed(profile)!!.version

    @Test
    fun `a profile is installed, then left alone, then updated`() {
        publish("1", mapOf("mods/a.jar" to "same", "mods/b.jar" to "same", "mods/old.jar" to "old", "config/k" to "kept"))
        val first = mi.prepare(profile)
        // First install: changed is true, and the version and loader version come from the
        // manifest.
        assertEquals(listOf(true, "1", "0.16"), listOf(first.changed, first.version, first.loaderVersion))
        assertEquals(listOf("same", "same", "old", "kept"), listOf("mods/a.jar", "mods/b.jar", "mods/old.jar", "config/k").map(::read))
        assertTrue(mi.looksIntact(profile))
        got.clear()
        // Republishing nothing new leaves changed false and downloads nothing.
        assertEquals(false, mi.prepare(profile).changed)
        assertEquals(emptyList(), got)

        val kept = dir.resolve("config/k")
        // An old timestamp shows whether an unchanged file gets rewritten during the update.
        Files.setLastModifiedTime(kept, FileTime.fromMillis(1000))
        publish("2", mapOf("mods/a.jar" to "new", "mods/b.jar" to "same", "config/k" to "kept"))
        assertEquals("2", mi.prepare(profile).version)
        assertEquals(listOf("new", "same", "2"), listOf(read("mods/a.jar"), read("mods/b.jar"), state()))
        // old.jar is absent from release 2, so the update removes it.
        assertEquals(false, Files.exists(dir.resolve("mods/old.jar")))
        // config/k has the same content in release 2, so it is not touched and keeps its
        // timestamp.
        assertEquals(1000, Files.getLastModifiedTime(kept).toMillis())

        Files.writeString(kept, "k")
        // Changing a file's content makes looksIntact report false.
        assertEquals(false, mi.looksIntact(profile))
    }

    @Test
    fun `offline, unpublished and unsupported releases`() {
        offline = true
        // With no network and nothing installed, prepare cannot proceed.
        assertFailsWith<ModpackException.NotDownloadedOffline> { mi.prepare(profile) }
        offline = false
        // rows is still "[]", so no release exists.
        assertFailsWith<ModpackException.NotPublished> { mi.prepare(profile) }
        publish("1", mapOf("a" to "ab"), loader = "forge")
        // A forge release is refused for this profile.
        assertFailsWith<ModpackException.Incompatible> { mi.prepare(profile) }
        publish("1", mapOf("a" to "ab"))
        mi.prepare(profile)
        offline = true
        // Once installed, an offline prepare falls back to the installed release: offline is true,
        // changed is false and the version is "1".
        assertEquals(listOf(true, false, "1"), mi.prepare(profile).let { listOf(it.offline, it.changed, it.version) })
    }

    @Test
    fun `a release that doesn't check out leaves the install as it was`() {
        publish("1", mapOf("a" to "one"))
        mi.prepare(profile)
        // Four releases that must be rejected: the row's manifest hash is replaced with a "00"
        // prefix; the manifest claims version "3" while the row says "2"; every stored object
        // under 3 bytes is replaced with "xx", which spoils both parts of "two" ("t" and "wo");
        // and a file path climbs out of the install folder.
        val bad = listOf<() -> Unit>(
            { publish("2", mapOf("a" to "two")); rows = rows.replace(Regex("\"sha256\":\"\\w+"), "\"sha256\":\"00") },
            { publish("2", mapOf("a" to "two")) { it.copy(version = "3") } },
            { publish("2", mapOf("a" to "two")); objects.replaceAll { _, b -> if (b.size < 3) "xx".toByteArray() else b } },
            { publish("2", mapOf("../a" to "two")) },
        )
        for (spoil in bad) {
            spoil()
            assertFailsWith<ModpackException.Integrity> { mi.prepare(profile) }
            // After each failure, the old file content and the recorded version "1" are still in
            // place.
            assertEquals(listOf("one", "1"), listOf(read("a"), state()))
        }
        publish("2", mapOf("a" to "two"))
        space = 0
        // A full disk is reported as DiskSpace before the installed file is replaced.
        assertFailsWith<ModpackException.DiskSpace> { mi.prepare(profile) }
        assertEquals("one", read("a"))
    }
}
