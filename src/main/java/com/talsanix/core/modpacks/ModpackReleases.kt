/*
 * Finds the active release row for an optimisation profile over REST, then builds public storage
 * URLs for that release's objects and decodes downloaded manifest bytes. Callers check configured,
 * call active, pass the returned release to manifestUrl or objectUrl, and give the fetched bytes
 * to parseManifest.
 */
package com.talsanix.core.modpacks

import com.talsanix.core.auth.AuthHttp
import java.io.IOException
import java.net.URLEncoder
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Which manifest revision of a pack is live right now, read from the
 * `launcher_modpacks` table of the release service.
 */
class ModpackReleases(
    private val http: AuthHttp,
    baseUrl: String,
    private val publishableKey: String,
) {
    /**
     * Trailing slashes are stripped so the joined paths below never contain a double slash.
     */
    private val base = baseUrl.trimEnd('/')
    /**
     * Unknown keys are ignored because select=* returns every column, not only those
     * ProfileRelease declares.
     */
    private val json = Json { ignoreUnknownKeys = true }

    val configured: Boolean
        get() = base.isNotBlank() && publishableKey.isNotBlank()

    /**
     * Returns null when no active row matches the slug; a non-ok status throws IOException.
     */
    fun active(profile: OptimisationProfile): ProfileRelease? {
        check(configured) { "Optimisation profiles aren't configured in this build." }
        val query = "select=*&is_active=eq.true&slug=eq.${enc(profile.slug)}&limit=1"
        val result = http.getWithHeaders(
            "$base/rest/v1/launcher_modpacks?$query",
            mapOf("apikey" to publishableKey, "Accept" to "application/json"),
        )
        if (!result.ok) throw IOException("Release service answered ${result.code}")
        // The response is always a JSON array; limit=1 keeps it to at most one row.
        return json.decodeFromString(ListSerializer(ProfileRelease.serializer()), result.body)
            .firstOrNull()
    }

    fun objectUrl(release: ProfileRelease, objectName: String): String =
        "$base/storage/v1/object/public/${release.bucket}/${release.storagePath}/$objectName"

    fun manifestUrl(release: ProfileRelease): String =
        objectUrl(release, release.fileName)

    fun parseManifest(bytes: ByteArray): ModpackManifest =
        json.decodeFromString(String(bytes, Charsets.UTF_8))

    /**
     * Form-style encoding, so a space in the slug becomes '+'.
     */
    private fun enc(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8)
}
