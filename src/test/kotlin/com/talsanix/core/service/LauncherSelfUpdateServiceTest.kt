/*
 * Runs LauncherSelfUpdateService with a fake manifest source, a verifier backed by
 * ReleaseManifests.verify, and a fake downloader. Manifests are signed with a fresh Ed25519 key
 * over the JSON of their unsigned form. Control runs from the fetch, through the URL and signature
 * checks, to a version comparison. stageUpdate then downloads, checks the SHA-256 and only then
 * places the file under updates. The calls list records the order in which fetch and verify
 * happened.
 */
package com.talsanix.core.service

import com.talsanix.core.install.Downloader
import com.talsanix.core.update.*
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import kotlin.test.*

class LauncherSelfUpdateServiceTest {
    @TempDir lateinit var dir: Path
    private val b64 = Base64.getEncoder()
    // A new key pair per test instance; pub is the base64 of the encoded public key.
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val pub = b64.encodeToString(keys.public.encoded)
    private val msi = "msi bytes".toByteArray()
    private val calls = mutableListOf<String>()
    // The msi checksum is lowercase hex SHA-256 of msi; "-" is only there until sign replaces it.
    private var served = sign(LauncherUpdateManifest(1, "stable", "1.10.0", "https://cdn.example/f.msi",
        MessageDigest.getInstance("SHA-256").digest(msi).joinToString("") { "%02x".format(it) }, "2025-01-01", signature = "-"))

    // Signs the JSON of the unsigned copy, so the verifier must rebuild exactly the same bytes
    // from the manifest.
    private fun sign(m: LauncherUpdateManifest) = m.copy(signature = b64.encodeToString(Signature.getInstance("Ed25519")
        .run { initSign(keys.private); update(Json.encodeToString(m.unsigned()).toByteArray()); sign() }))

    private val service = LauncherSelfUpdateService(
        object : LauncherUpdateSource {
            // Returns whatever served holds at the time of the call, so tests swap manifests by
            // reassigning it.
            override fun fetch(url: String) = served.also { calls += "fetch" }
        },
        object : LauncherUpdateSignatureVerifier {
            override fun verifyOrThrow(manifest: LauncherUpdateManifest, publicKeyBase64: String) {
                calls += "verify"
                // A failed check throws IllegalStateException with the message "bad signature".
                check(ReleaseManifests.verify(Json.encodeToString(manifest.unsigned()), manifest.signature, publicKeyBase64)) { "bad signature" }
            }
        },
        object : Downloader {
            override fun download(url: String, targetFile: Path) {
                // The final msi must not exist while downloading, so the download goes elsewhere
                // and is moved into place afterwards.
                assertFalse(Files.exists(dir.resolve("updates/FireoutClient-1.10.0.msi")))
                // Any other URL gets a single byte, which fails the checksum.
                Files.write(targetFile, if (url == served.msiUrl) msi else byteArrayOf(1))
            }
        },
    )

    @Test
    fun `a newer signed release is found, staged after its checksum, and a missing msi is not applied`() {
        // Version parts compare as numbers, so 1.10.0 is newer than 1.9.
        val m = assertNotNull(service.checkForUpdate("https://cdn.example/latest.json", "1.9", pub))
        assertEquals(listOf("fetch", "verify"), calls)
        val staged = service.stageUpdate(m, dir)
        // Staged as updates/FireoutClient-<version>.msi under the given folder.
        assertEquals(dir.resolve("updates/FireoutClient-1.10.0.msi"), staged)
        assertContentEquals(msi, Files.readAllBytes(staged))
        assertFailsWith<IllegalArgumentException> { service.applyStagedUpdate(dir.resolve("none.msi")) }
    }

    @Test
    fun `check refuses http, invalid or badly signed manifests, and equal or older versions`() {
        val ok = served
        // An http manifest URL is refused before any fetch.
        assertFailsWith<IllegalArgumentException> { service.checkForUpdate("http://cdn.example/latest.json", "1", pub) }
        assertEquals(emptyList(), calls)
        // "1.10" counts as equal to 1.10.0, and "2" is newer, so neither finds an update.
        assertEquals(listOf(null, null), listOf("1.10", "2").map { service.checkForUpdate("https://x/", it, pub) })
        // Changing the version without signing again fails verification.
        served = ok.copy(latestVersion = "9")
        assertEquals("bad signature", assertFailsWith<IllegalStateException> { service.checkForUpdate("https://x/", "1", pub) }.message)
        served = sign(ok.copy(msiUrl = "http://cdn.example/f.msi"))
        calls.clear()
        // A properly signed manifest with an http msi URL is refused after the fetch but before
        // verify.
        assertFailsWith<IllegalArgumentException> { service.checkForUpdate("https://x/", "1", pub) }
        assertEquals(listOf("fetch"), calls)
    }

    @Test
    fun `a checksum mismatch leaves no msi behind`() {
        assertContains(assertFailsWith<IllegalArgumentException> {
            // stageUpdate reaches the checksum with this unsigned change; the one-byte download
            // gives a message containing "checksum mismatch".
            service.stageUpdate(served.copy(msiUrl = "https://cdn.example/other"), dir)
        }.message!!, "checksum mismatch")
        assertFalse(Files.exists(dir.resolve("updates/FireoutClient-1.10.0.msi")))
    }
}
