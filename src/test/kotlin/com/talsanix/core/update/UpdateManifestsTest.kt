/*
 * Checks ClientBuildManifest and LauncherUpdateManifest. unsigned must equal the serialized
 * manifest without its signature fields. validate must accept the sample manifests and refuse each
 * copy that breaks one field.
 */
package com.talsanix.core.update

import kotlinx.serialization.json.*
import kotlin.test.*

class UpdateManifestsTest {
    // encodeDefaults puts fields left at their default, such as signatureAlgorithm, into the JSON,
    // so the comparison covers them.
    private val json = Json { encodeDefaults = true }
    private val art = ComponentArtifact("mod", "1", "https://cdn.example/m.jar", "a".repeat(64), "mods/m.jar")
    private val cb = ClientBuildManifest(1, "b1", "1.21", "0.16", buildJsonObject { put("java", 21) }, listOf(art), "2025", signature = "s")
    private val lu = LauncherUpdateManifest(1, "stable", "1.2", "https://cdn.example/f.msi", "a".repeat(64), "2025", signature = "s",
        releaseNotesUrl = "https://cdn.example/notes")

    // Removes signature and signatureAlgorithm from the encoded object, and unsigned() must match
    // what remains field for field.
    private inline fun <reified T> signedPart(v: T) = JsonObject(json.encodeToJsonElement(v).jsonObject - "signature" - "signatureAlgorithm")

    @Test
    fun `unsigned copies every field but the signature`() {
        assertEquals(signedPart(cb), json.encodeToJsonElement(cb.unsigned()))
        assertEquals(signedPart(lu), json.encodeToJsonElement(lu.unsigned()))
    }

    @Test
    fun `client build manifests are validated with their artifacts`() {
        cb.validate()
        listOf("http://localhost:8080/m.jar", "http://127.0.0.1/m.jar", "file:///m.jar").forEach { cb.copy(artifacts = listOf(art.copy(url = it))).validate() }
        // Refused here: two artifacts that differ only in version, a 31-character SHA-256, an
        // empty target path, RSA as the algorithm and an empty signature.
        listOf(cb.copy(manifestVersion = 0), cb.copy(buildId = " "), cb.copy(artifacts = emptyList()), cb.copy(artifacts = listOf(art, art.copy(version = "2"))),
            cb.copy(signatureAlgorithm = "RSA"), cb.copy(signature = ""), cb.copy(artifacts = listOf(art.copy(url = "http://cdn.example/m.jar"))),
            cb.copy(artifacts = listOf(art.copy(sha256 = "a".repeat(31)))), cb.copy(artifacts = listOf(art.copy(targetPath = ""))),
        ).forEach { assertFailsWith<IllegalArgumentException>("$it") { it.validate() } }
    }

    @Test
    fun `launcher update manifests need https addresses, a checksum and an Ed25519 signature`() {
        lu.validate()
        // Both the installer URL and the release notes URL must use https.
        listOf(lu.copy(schemaVersion = 0), lu.copy(channel = ""), lu.copy(msiUrl = "http://cdn.example/f.msi"), lu.copy(msiSha256 = "a".repeat(31)),
            lu.copy(signatureAlgorithm = "RSA"), lu.copy(signature = " "), lu.copy(releaseNotesUrl = "http://cdn.example/notes"),
        ).forEach { assertFailsWith<IllegalArgumentException>("$it") { it.validate() } }
    }
}
