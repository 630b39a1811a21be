package com.talsanix.core.skin

import com.talsanix.core.auth.AuthHttp
import com.talsanix.core.model.LocalAccount
import com.talsanix.core.model.SkinModel
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Publishes offline accounts' custom skin and cape to the skin-sync function, so they can
 * be shown by player name.
 *
 * Each shared account gets a random secret, kept in the local [stateFile] and sent along
 * with every upload and delete for that account.
 *
 * Microsoft accounts are skipped outright.
 *
 * Uploads the raw bytes of the files the player imported.
 */
class SkinShare(
    private val http: AuthHttp,
    private val supabaseUrl: String,
    private val publishableKey: String,
    private val stateFile: Path,
) {
    private val json = Json {
        prettyPrint = false
        ignoreUnknownKeys = true
        // Null name and fingerprint are written out explicitly, and unknown fields in a stored
        // file are ignored on read.
        encodeDefaults = true
    }

    /** Per-account share state, keyed by account id in [stateFile]. */
    @Serializable
    data class Shared(
        val secret: String,
        /** The name the upload was made under, kept in case the account is since renamed. */
        val name: String? = null,
        /** Fingerprint of the last uploaded content, so unchanged skins are not re-sent. */
        val fingerprint: String? = null,
    )

    sealed interface Outcome {
        data object Unchanged : Outcome
        data object Shared : Outcome
        data object Removed : Outcome
        data class Failed(val reason: String) : Outcome
    }

    /**
     * Makes the service match [account]: uploaded when [enabled] and there is something to
     * show, removed when not. Request errors surface as [Outcome.Failed].
     */
    fun sync(account: LocalAccount, enabled: Boolean): Outcome {
        // A blank URL turns sharing off entirely; no state is read or written.
        if (supabaseUrl.isBlank()) return Outcome.Unchanged
        if (account.isMicrosoft) return Outcome.Unchanged

        val all = read()
        // A new secret is generated only when the account has no stored state; the write below persists it
        // even if the first sync is Unchanged or Failed, so later uploads and deletes reuse it.
        val state = all[account.id] ?: Shared(secret = newSecret())

        // A file is used only when the account reports it as custom and it still exists on disk.
        val skin = account.skinFilePath?.takeIf { account.hasCustomSkin() }
            ?.let { Path.of(it) }?.takeIf { Files.isRegularFile(it) }
        val cape = account.capeFilePath?.takeIf { account.hasCustomCape() }
            ?.let { Path.of(it) }?.takeIf { Files.isRegularFile(it) }
        // Sharing enabled with neither file present is treated like disabled, so any earlier
        // upload is removed.
        val shouldShow = enabled && (skin != null || cape != null)
        val fingerprint = if (shouldShow) fingerprint(account.username, skin, cape, account.skinModel) else null

        val outcome = apply(account, state, fingerprint, skin, cape)

        // Persist when the service changed, or when this account has no stored state yet.
        if (outcome == Outcome.Shared || outcome == Outcome.Removed || account.id !in all) {
            val next = when (outcome) {
                Outcome.Shared -> state.copy(name = account.username, fingerprint = fingerprint)
                // The secret is kept and the fingerprint cleared, so re-enabling uploads again
                // under the same secret.
                Outcome.Removed -> state.copy(name = account.username, fingerprint = null)
                else -> state
            }
            write(all + (account.id to next))
        }
        return outcome
    }

    private fun apply(
        account: LocalAccount,
        state: Shared,
        fingerprint: String?,
        skin: Path?,
        cape: Path?,
    ): Outcome {
        // A first sync has no stored name, so it never counts as a rename.
        val renamed = state.name != null && state.name != account.username
        return when {
            // Already in the state we want.
            fingerprint == state.fingerprint && !renamed -> Outcome.Unchanged

            fingerprint == null -> {
                if (state.fingerprint == null) Outcome.Unchanged
                else remove(state.name ?: account.username, state.secret)
            }

            else -> {
                // Renamed: remove the entry under the old name so it is not left behind. A failed
                // remove is returned, so the old name stays in the state and is tried again.
                if (renamed && state.fingerprint != null) {
                    // Safe to assert: renamed is true only when state.name is non-null.
                    (remove(state.name!!, state.secret) as? Outcome.Failed)?.let { return it }
                }
                upload(account, state.secret, skin, cape)
            }
        }
    }

    private fun upload(account: LocalAccount, secret: String, skin: Path?, cape: Path?): Outcome {
        val body = JsonObject(
            mapOf(
                "name" to JsonPrimitive(account.username),
                "secret" to JsonPrimitive(secret),
                "slim" to JsonPrimitive(account.skinModel == SkinModel.ALEX),
                // A missing part is sent as `null`.
                "skin" to (skin?.let { JsonPrimitive(Base64.getEncoder().encodeToString(Files.readAllBytes(it))) }
                    ?: JsonNull),
                "cape" to (cape?.let { JsonPrimitive(Base64.getEncoder().encodeToString(Files.readAllBytes(it))) }
                    ?: JsonNull),
            )
        )
        return call(body, Outcome.Shared)
    }

    private fun remove(name: String, secret: String): Outcome {
        val body = JsonObject(
            mapOf(
                "name" to JsonPrimitive(name),
                "secret" to JsonPrimitive(secret),
                "delete" to JsonPrimitive(true),
            )
        )
        return call(body, Outcome.Removed)
    }

    private fun call(body: JsonObject, success: Outcome): Outcome =
        runCatching {
            val result = http.postJson(
                "${supabaseUrl.trimEnd('/')}/functions/v1/$FUNCTION",
                body.toString(),
                publishableKey,
            )
            if (result.ok) success
            else {
                // A non-object body, or an "error" that is missing or not a primitive, falls back to the
                // status code, e.g. "HTTP 500".
                val reason = runCatching {
                    (Json.parseToJsonElement(result.body) as JsonObject)["error"]
                }.getOrNull()?.let { (it as? JsonPrimitive)?.content } ?: "HTTP ${result.code}"
                Outcome.Failed(reason)
            }
        }.getOrElse { e -> Outcome.Failed(e.message ?: "No connection") }

    /**
     * Content hash over the name, both files, which parts are present and the model, so
     * unchanged content is not re-sent.
     */
    private fun fingerprint(name: String, skin: Path?, cape: Path?, model: SkinModel): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(name.toByteArray())
        listOfNotNull(skin, cape).forEach { digest.update(Files.readAllBytes(it)) }
        // The presence flags keep a skin-only and a cape-only upload of the same file from hashing
        // alike, since both would otherwise feed the digest the same bytes.
        digest.update(byteArrayOf(if (skin != null) 1 else 0, if (cape != null) 1 else 0, if (model == SkinModel.ALEX) 1 else 0))
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun newSecret(): String {
        val bytes = ByteArray(SECRET_BYTES)
        SecureRandom().nextBytes(bytes)
        // 32 bytes give 64 hex characters; "%02x" prints negative bytes as two digits, e.g. -1 as
        // "ff".
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun read(): Map<String, Shared> {
        if (!Files.isRegularFile(stateFile)) return emptyMap()
        return runCatching {
            // An unreadable or malformed state file counts as empty, so every account gets a fresh
            // secret on its next sync.
            json.decodeFromString(MapSerializer(String.serializer(), Shared.serializer()), Files.readString(stateFile))
        }.getOrDefault(emptyMap())
    }

    private fun write(states: Map<String, Shared>) {
        Files.createDirectories(stateFile.parent)
        Files.writeString(stateFile, json.encodeToString(MapSerializer(String.serializer(), Shared.serializer()), states))
    }

    companion object {
        const val FUNCTION = "skin-sync"
        private const val SECRET_BYTES = 32

        /** JSON config for the mod, naming the service URL and its publishable key. */
        fun modConfig(supabaseUrl: String, publishableKey: String): String =
            JsonObject(
                mapOf(
                    "url" to JsonPrimitive(supabaseUrl),
                    "key" to JsonPrimitive(publishableKey),
                )
            ).toString()
    }
}
