package com.talsanix.core.update

import com.talsanix.core.platform.HostPlatform
import kotlinx.serialization.json.Json
import java.net.URI
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Verifies the release manifest a self-update reads.
 *
 * [parseAndVerify] checks the Ed25519 signature of the signed payload before the payload is read,
 * then validates its fields.
 *
 * Each platform reads its own manifest. Windows reads the channel's manifest directly; other platforms
 * read `latest-<platform id>.json` beside it. A build only ever accepts its own platform.
 */
object ReleaseManifests {
    /** The manifest format this build understands. */
    const val SCHEMA_VERSION = 2

    /**
     * The only hosts a release manifest may point the updater at.
     *
     * The manifest is itself signed, so this is a second, independent check on top of requiring https.
     */
    val ALLOWED_HOSTS: Set<String> = setOf("release-storage.example")

    /**
     * Where the manifest is fetched from on this platform, derived from the channel's Windows manifest.
     * Windows reads that manifest directly; macOS and Linux read their own file beside it.
     */
    fun manifestUrlFor(
        windowsLatestUrl: String,
        platform: HostPlatform = HostPlatform.current,
    ): String {
        // A blank address is returned unchanged instead of becoming a bare file name.
        if (platform.isWindows() || windowsLatestUrl.isBlank()) return windowsLatestUrl
        // This keeps everything up to and including the last slash. With no slash, lastIndexOf
        // gives -1, the prefix is empty and only the file name is returned.
        val directory = windowsLatestUrl.substring(0, windowsLatestUrl.lastIndexOf('/') + 1)
        return directory + "latest-${platform.id}.json"
    }

    /**
     * Unknown keys are ignored, and format changes are caught by the schema version check instead.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val sha256 = Regex("^[0-9a-f]{64}$")
    private val packageName = Regex("^Fireout-Client-[0-9][0-9A-Za-z.\\-]*\\.msi$")
    private val macPackageName = Regex("^Fireout-macOS-(arm64|x64)-[0-9][0-9A-Za-z.\\-]*\\.dmg$")

    /** Returns the verified manifest, or throws [ReleaseManifestException] rejecting it outright. */
    fun parseAndVerify(
        text: String,
        publicKeyBase64: String,
        expectedChannel: String,
        allowedHosts: Set<String> = ALLOWED_HOSTS,
        platform: HostPlatform = HostPlatform.current,
    ): ReleaseManifest {
        val signed = try {
            json.decodeFromString<SignedReleaseManifest>(text)
        } catch (e: Throwable) {
            // Any decoding error, including text that isn't JSON, becomes a rejection instead of
            // escaping.
            fail("The update information isn't valid JSON")
        }
        if (signed.algorithm != "Ed25519") fail("Unsupported signature algorithm ${signed.algorithm}")
        // The signature covers the raw payload text and is checked before that text is parsed, so
        // an unsigned payload is never decoded.
        if (!verify(signed.payload, signed.signature, publicKeyBase64)) {
            fail("The update information's signature is invalid, so it was ignored")
        }

        val manifest = try {
            json.decodeFromString<ReleaseManifest>(signed.payload)
        } catch (e: Throwable) {
            fail("The signed update information is incomplete")
        }
        validate(manifest, expectedChannel, allowedHosts, platform)
        return manifest
    }

    /**
     * Whether [signatureBase64] is a valid Ed25519 signature of exactly [payload] under
     * [publicKeyBase64].
     *
     * Any failure to decode or check counts as invalid rather than throwing.
     */
    fun verify(payload: String, signatureBase64: String, publicKeyBase64: String): Boolean {
        return try {
            val key = KeyFactory.getInstance("Ed25519")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)))
            Signature.getInstance("Ed25519").run {
                initVerify(key)
                // Only the exact UTF-8 bytes of the payload string are signed, so reformatting or
                // re-encoding it invalidates the signature.
                update(payload.toByteArray(Charsets.UTF_8))
                verify(Base64.getDecoder().decode(signatureBase64))
            }
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Checks that [m] is a full release this build may install: same channel, supported schema, and
     * addresses it is allowed to fetch.
     */
    fun validate(
        m: ReleaseManifest,
        expectedChannel: String,
        allowedHosts: Set<String> = ALLOWED_HOSTS,
        platform: HostPlatform = HostPlatform.current,
    ) {
        if (m.schemaVersion != SCHEMA_VERSION) fail("Unsupported update format ${m.schemaVersion}")
        if (m.platform != platform.id) fail("The update is for ${m.platform}, not this ${platform.id} build")
        if (m.channel != expectedChannel) fail("The update is for the ${m.channel} channel, not $expectedChannel")
        if (Versions.parse(m.version) == null || Versions.parse(m.minimumSupportedVersion) == null) {
            fail("Invalid version in the update")
        }
        if (m.updateType != "full") fail("Update type ${m.updateType} isn't supported by this launcher")
        if (platform.isWindows() && m.setup == null) fail("The Windows update has no setup program")

        (m.`package`.parts + listOfNotNull(m.setup.takeIf { platform.isWindows() })).forEach {
            validateFile(it, allowedHosts)
        }
        validatePackage(m.`package`, platform)
    }

    private fun validateFile(f: ReleaseFile, allowedHosts: Set<String>) {
        val uri = runCatching { URI(f.url) }.getOrNull()
        // Hosts are lowercased before lookup, so allowed host entries must be lowercase. An
        // unparsable or hostless URL yields null and is rejected.
        val host = uri?.host?.lowercase()
        if (uri?.scheme != "https" || host == null || host !in allowedHosts) {
            fail("Download address not allowed: ${f.url}")
        }
        // Only lowercase hex digests match, so an uppercase digest is rejected.
        if (!sha256.matches(f.sha256) || f.size <= 0) fail("Invalid checksum or size for ${f.url}")
    }

    private fun validatePackage(pkg: ReleasePackage, platform: HostPlatform) {
        if (!sha256.matches(pkg.sha256) || pkg.size <= 0 || pkg.parts.isEmpty()) {
            fail("Invalid package description")
        }
        // Part sizes must add up exactly to the package size; for example, parts of 3 and 5 bytes
        // need a size of 8.
        val joined = pkg.parts.sumOf { it.size }
        if (joined != pkg.size) fail("The package parts don't add up to the package size")

        val pattern = if (platform.isWindows()) packageName else macPackageName
        if (!pattern.matches(pkg.name)) fail("Unexpected package name ${pkg.name}")
        // A Mac build only accepts the package for its own architecture.
        if (platform.isMac() && !pkg.name.startsWith("Fireout-${macLabel(platform)}-")) {
            fail("The package ${pkg.name} is for another Mac")
        }
    }

    /** The label a macOS build uses in its package names: `macOS-arm64` / `macOS-x64`. */
    fun macLabel(platform: HostPlatform): String =
        "macOS-${platform.id.substringAfter("macos-")}"

    private fun fail(reason: String): Nothing = throw ReleaseManifestException(reason)
}
