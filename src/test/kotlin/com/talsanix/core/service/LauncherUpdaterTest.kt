/*
 * Covers LauncherUpdater and ReleaseManifests against an in-memory range server. A signed manifest
 * envelope is fetched and checked; the release package comes down in parts that can resume with
 * HTTP 206 ranges. The parts are joined and checked against the package SHA-256, then handed to a
 * platform installer. Windows also fetches a setup file and needs an Authenticode check on both
 * files. Tests also cover manifest rules, cancellation, retries, disk-space refusal, staging
 * cleanup and per-platform manifest URLs.
 */
package com.talsanix.core.service

import com.talsanix.core.platform.HostArch
import com.talsanix.core.platform.HostOs
import com.talsanix.core.platform.HostPlatform
import com.talsanix.core.update.*
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.io.TempDir
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlin.test.*

class LauncherUpdaterTest {
    @TempDir lateinit var dir: Path
    private val logs = mutableListOf<String>()
    private val b64 = Base64.getEncoder()
    // A fresh Ed25519 key pair; pub is the base64 of the encoded public key given to check and
    // parseAndVerify.
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val pub = b64.encodeToString(keys.public.encoded)
    private val mac = HostPlatform(HostOs.MACOS, HostArch.ARM64)
    private val win = HostPlatform(HostOs.WINDOWS, HostArch.X64)
    private val body = "launcher package bytes, two parts".toByteArray()
    private val setupBytes = "setup.exe".toByteArray()
    // Every file URL starts with this prefix; other hosts or http are refused.
    private val h = "https://release-storage.example/"
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    // A release file is URL, lowercase hex SHA-256 and size.
    private fun file(n: String, b: ByteArray) = ReleaseFile(h + n, sha(b), b.size.toLong())
    // The package is split after 10 bytes, and the part sizes sum to the package size.
    private val pkg = ReleasePackage("Fireout-macOS-arm64-1.5.0.dmg", body.size.toLong(), sha(body),
        listOf(file("p0", body.copyOf(10)), file("p1", body.copyOfRange(10, body.size))))
    // Minimum version 1.3: current versions below it make the update required.
    private val m = ReleaseManifest(2, "stable", "1.5.0", "1.3", "2025-01-01", updateType = "full", platform = "macos-arm64", `package` = pkg)
    // The Windows manifest adds a setup file and an Authenticode publisher, and renames the
    // package to an msi.
    private val wm = m.copy(platform = "windows-x64", setup = file("setup", setupBytes), authenticodePublisher = "Talsanix",
        `package` = pkg.copy(name = "Fireout-Client-1.5.0.msi"))

    // Wraps the payload JSON with its base64 signature and an algorithm label; the label is set
    // apart from the algorithm used to sign, so a wrong declared algorithm can be tested.
    private fun signed(m: ReleaseManifest, key: PrivateKey = keys.private, alg: String = "Ed25519"): String {
        val p = Json.encodeToString(m)
        val s = Signature.getInstance("Ed25519").run { initSign(key); update(p.toByteArray()); sign() }
        return buildJsonObject { put("payload", p); put("signature", b64.encodeToString(s)); put("algorithm", alg) }.toString()
    }

    /** In-memory release server; [answer] may override a request, reads come [chunk] bytes at a time. */
    inner class Srv(var answer: (String, Long) -> RangeResponse? = { _, _ -> null }) : RangeFetcher {
        // Parts and setup keyed by full URL.
        val files = mutableMapOf(h + "p0" to body.copyOf(10), h + "p1" to body.copyOfRange(10, body.size), h + "setup" to setupBytes)
        val calls = mutableListOf<String>()
        var chunk = 1 shl 20
        override fun open(url: String, fromByte: Long): RangeResponse {
            calls += "${url.removePrefix(h)}@$fromByte"
            // An override answer wins over the stored files.
            answer(url, fromByte)?.let { return it }
            // Unknown URLs get 404 with an empty body.
            val b = files[url] ?: return RangeResponse(404, null, InputStream.nullInputStream())
            // Starts at fromByte and caps each read at chunk bytes, so progress and cancellation
            // are seen between small reads.
            val s = object : FilterInputStream(b.inputStream(fromByte.toInt(), b.size - fromByte.toInt())) {
                override fun read(b: ByteArray, o: Int, l: Int) = super.read(b, o, minOf(l, chunk))
            }
            // A resumed request gets 206 with a Content-Range; from 4 on the 10-byte p0 that is
            // "bytes 4-9/10".
            return if (fromByte > 0) RangeResponse(206, "bytes $fromByte-${b.size - 1}/${b.size}", s) else RangeResponse(200, null, s)
        }
    }

    // Staging lives under dir/staging, logs are collected, and the default hand-off fails if
    // called.
    private fun updater(srv: RangeFetcher, p: HostPlatform = mac, auth: AuthenticodeCheck? = null, hand: MacUpdateHandOff = MacUpdateHandOff { error("no") }) =
        LauncherUpdater(srv, dir.resolve("staging"), auth, { logs += it }, p, hand)

    @Test
    fun `check finds a newer signed release, download joins its parts, install hands the dmg off`() {
        // Only the manifest URL is overridden; parts still come from files.
        val srv = Srv { u, _ -> if (u == h + "latest.json") RangeResponse(200, null, signed(m).byteInputStream()) else null }
        var opened: Path? = null
        // Records the path handed off and starts a trivial process so that waitFor returns.
        val u = updater(srv, hand = { opened = it; ProcessBuilder("true").start() })
        val check = u.check(h + "latest.json", pub, "stable", "1.4")
        // 1.4 is below 1.5.0 but not below the minimum 1.3, so the update is not required.
        assertTrue(check.newer); assertFalse(check.required)
        val progress = mutableListOf<Long>()
        // Progress reports bytes done and the package total.
        val staged = u.download(check.manifest, { d, t -> assertEquals(body.size.toLong(), t); progress += d })
        assertContentEquals(body, Files.readAllBytes(staged.msi))
        // The last report equals the total.
        assertEquals(listOf(body.size.toLong()), progress.takeLast(1))
        // Only the joined package is left in its folder; the part files are gone.
        assertEquals(listOf("Fireout-macOS-arm64-1.5.0.dmg"), Files.list(staged.msi.parent).map { "${it.fileName}" }.toList())
        u.startInstall(staged, 1, dir.resolve("log")).waitFor()
        assertEquals(staged.msi, opened)
    }

    @Test
    fun `check marks below-minimum as required, equal as no update, refuses http and oversized manifests`() {
        var text = signed(m)
        val srv = Srv { _, _ -> RangeResponse(200, null, text.byteInputStream()) }
        val u = updater(srv)
        // 1.2 is below the minimum 1.3, so the update is both newer and required.
        assertEquals(true to true, u.check(h, pub, "stable", "1.2").let { it.newer to it.required })
        assertEquals(false to false, u.check(h, pub, "stable", "1.5.0").let { it.newer to it.required })
        srv.calls.clear()
        // http is refused before any request.
        assertFailsWith<IllegalArgumentException> { u.check("http://release-storage.example/", pub, "stable", "1") }
        assertEquals(emptyList(), srv.calls)
        text = signed(m.copy(releaseNotes = listOf("é")))
        // Pads to MAX_MANIFEST_BYTES + 1 bytes; "é" takes two UTF-8 bytes, so the text is one
        // character shorter than its byte count, and only a limit counted in bytes rejects it.
        text = " ".repeat(LauncherUpdater.MAX_MANIFEST_BYTES + 1 - text.toByteArray().size) + text
        assertEquals("Update information is too large", assertFailsWith<IOException> { u.check(h, pub, "stable", "1") }.message)
        // A 500 status also fails with IOException.
        srv.answer = { _, _ -> RangeResponse(500, null, InputStream.nullInputStream()) }
        assertFailsWith<IOException> { u.check(h, pub, "stable", "1") }
    }

    @Test
    fun `parseAndVerify rejects bad signatures and manifests this build may not install`() {
        // Returns the rejection message of a manifest text; the overload below signs a manifest
        // first.
        fun why(text: String, p: HostPlatform = mac) = assertFailsWith<ReleaseManifestException> {
            ReleaseManifests.parseAndVerify(text, pub, "stable", platform = p)
        }.message!!
        fun why(x: ReleaseManifest, p: HostPlatform = mac) = why(signed(x), p)
        val other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().private
        val part = pkg.parts[0]
        // Each case pairs a rejection with a message fragment: wrong key, changed payload,
        // declared RSA, wrong channel, platform, schema, version, update type, missing setup,
        // foreign host, http part, uppercase hex, part sizes that don't add up, malformed package
        // checksum, and package names that don't fit the platform.
        mapOf(
            why("not json") to "valid JSON",
            why(signed(m, other)) to "signature is invalid",
            why(signed(m).replace("1.5.0", "9.5.0")) to "signature is invalid",
            why(signed(m, alg = "RSA")) to "algorithm RSA",
            why(m.copy(channel = "beta")) to "beta channel",
            why(m, win) to "for macos-arm64",
            why(m.copy(platform = "macos-x64"), HostPlatform(HostOs.MACOS, HostArch.X64)) to "another Mac",
            why(m.copy(schemaVersion = 3)) to "format 3",
            why(m.copy(version = "latest")) to "Invalid version",
            why(m.copy(updateType = "delta")) to "type delta",
            why(wm.copy(setup = null), win) to "no setup",
            why(wm.copy(setup = wm.setup!!.copy(url = "https://evil.example/s")), win) to "not allowed",
            why(m.copy(`package` = pkg.copy(parts = listOf(part.copy(url = "http://release-storage.example/p0"), pkg.parts[1])))) to "not allowed",
            why(m.copy(`package` = pkg.copy(parts = listOf(part.copy(sha256 = part.sha256.uppercase()), pkg.parts[1])))) to "Invalid checksum",
            why(m.copy(`package` = pkg.copy(parts = listOf(part)))) to "don't add up",
            why(m.copy(`package` = pkg.copy(sha256 = "00"))) to "Invalid package",
            why(wm.copy(`package` = pkg), win) to "Unexpected package name",
            why(m.copy(`package` = wm.`package`)) to "Unexpected package name",
        ).forEach { (msg, want) -> assertContains(msg, want) }
        // A valid Windows manifest comes back equal to what was signed.
        assertEquals(wm, ReleaseManifests.parseAndVerify(signed(wm), pub, "stable", platform = win))
    }

    private fun winUpdater(auth: AuthenticodeCheck?) = updater(Srv(), win, auth)

    @Test
    fun `windows fetches the setup and refuses files its authenticode check does not pass`() {
        val seen = mutableListOf<String>()
        val ok = object : AuthenticodeCheck {
            // Passes every file and records file name and publisher.
            override fun problem(file: Path, publisher: String) = null.also { seen += "${file.fileName}:$publisher" }
        }
        // On Windows the total counts setup bytes as well as package bytes.
        val staged = winUpdater(ok).download(wm, { _, t -> assertEquals((body.size + setupBytes.size).toLong(), t) })
        assertContentEquals(setupBytes, Files.readAllBytes(staged.setup!!))
        // The setup is checked first and is staged as Fireout-Setup.exe.
        assertEquals(listOf("Fireout-Setup.exe:Talsanix", "Fireout-Client-1.5.0.msi:Talsanix"), seen)
        // Windows without a check refuses the download.
        assertContains(assertFailsWith<IOException> { winUpdater(null).download(wm, { _, _ -> }) }.message!!, "can't be checked")
        val bad = object : AuthenticodeCheck {
            // Fails only the msi, and the message is prefixed with the file name.
            override fun problem(file: Path, publisher: String) = "signed by someone else".takeIf { "msi" in "$file" }
        }
        assertEquals("Fireout-Client-1.5.0.msi: signed by someone else",
            assertFailsWith<IOException> { winUpdater(bad).download(wm, { _, _ -> }) }.message)
        // Every part still matches its own checksum, but the joined file fails the package
        // checksum.
        val wrong = wm.copy(`package` = wm.`package`.copy(sha256 = sha(setupBytes)))
        assertContains(assertFailsWith<IOException> { winUpdater(ok).download(wrong, { _, _ -> }) }.message!!, "published checksum")
    }

    @Test
    fun `a cancelled download keeps its partial file and the next one resumes it from a 206`() {
        // With 4-byte reads, the first progress report is 4, which sets stop; the third argument
        // is polled for cancellation.
        val srv = Srv().apply { chunk = 4 }
        var stop = false
        assertFailsWith<CancellationException> { updater(srv).download(m, { d, _ -> stop = d >= 4 }, { stop }) }
        // A cancellation is not logged as a failure.
        assertEquals(emptyList(), logs)
        // Part files are named <package>.part<3 digits>.download under staging/<version>.
        val partial = dir.resolve("staging/1.5.0/${pkg.name}.part000.download")
        assertEquals(4, Files.size(partial))
        assertContentEquals(body, Files.readAllBytes(updater(srv).download(m, { _, _ -> }).msi))
        // The second run resumes p0 at byte 4; p1 was never reached the first time.
        assertEquals(listOf("p0@0", "p0@4", "p1@0"), srv.calls)
    }

    @Test
    fun `a wrong range restarts the file on the next attempt`() {
        val srv = Srv()
        // Any resumed request is answered with the full range 0-9.
        srv.answer = { _, from -> RangeResponse(206, "bytes 0-9/10", body.inputStream()).takeIf { from > 0 } }
        val d = Files.createDirectories(dir.resolve("staging/1.5.0"))
        // A 3-byte partial for p0 is seeded as if left by an earlier run.
        Files.write(d.resolve("${pkg.name}.part000.download"), body.copyOf(3))
        assertContentEquals(body, Files.readAllBytes(updater(srv).download(m, { _, _ -> }).msi))
        // The bad range makes the next attempt start over from 0, and the mismatch is logged.
        assertEquals(listOf("p0@3", "p0@0", "p1@0"), srv.calls)
        assertContains(logs[0], "answered a different range")
    }

    @Test
    fun `a part that keeps failing is tried four times, then the download fails`() {
        val srv = Srv { u, _ -> RangeResponse(500, null, InputStream.nullInputStream()).takeIf { u == h + "p0" } }
        assertFailsWith<IOException> { updater(srv).download(m, { _, _ -> }) }
        // Four attempts, each from byte 0, each logged.
        assertEquals(List(4) { "p0@0" }, srv.calls)
        assertEquals(4, logs.count { "failed (attempt" in it })
    }

    @Test
    fun `short space is refused before any fetch`() {
        val srv = Srv()
        // 2^52 bytes is checked against free space before any request is made.
        val huge = m.copy(`package` = pkg.copy(size = 1L shl 52))
        assertContains(assertFailsWith<IOException> { updater(srv).download(huge, { _, _ -> }) }.message!!, "Not enough disk space")
        assertEquals(emptyList(), srv.calls)
    }

    @Test
    fun `cleanStaging keeps only the named release, and manifestUrlFor picks the platform file`() {
        val u = updater(Srv())
        // Cleaning a staging folder that does not exist yet does not throw.
        u.cleanStaging(null)
        listOf("1.4.0", "1.5.0").forEach { Files.createDirectories(dir.resolve("staging/$it/x")) }
        // Other release folders are deleted with their contents.
        u.cleanStaging("1.5.0")
        assertEquals(listOf("1.5.0"), Files.list(dir.resolve("staging")).map { "${it.fileName}" }.toList())
        // Null removes every release but keeps the staging folder.
        u.cleanStaging(null)
        assertEquals(0, Files.list(dir.resolve("staging")).count())
        val w = h + "stable/latest.json"
        // Windows keeps latest.json; other platforms get latest-<platform id>.json, bare names
        // included, and blank input comes back unchanged.
        assertEquals(listOf(w, h + "stable/latest-macos-arm64.json", "latest-linux-x64.json", " "),
            listOf(ReleaseManifests.manifestUrlFor(w, win), ReleaseManifests.manifestUrlFor(w, mac),
                ReleaseManifests.manifestUrlFor("latest.json", HostPlatform(HostOs.LINUX, HostArch.X64)), ReleaseManifests.manifestUrlFor(" ", mac)))
    }
}
