package com.talsanix.core.auth

import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Profile and entitlement endpoints for an access token:
 *
 * - `/minecraft/profile` — username, UUID, skins, and capes.
 * - `/entitlements/mcstore` — whether the account actually owns the game.
 * - `/minecraft/profile/skins` and `capes` — skin and cape changes.
 */
class MinecraftProfiles(private val http: AuthHttp) {

    private val json = Json { ignoreUnknownKeys = true }

    /** Returns the profile, or null when the account hasn't created one yet. */
    fun profile(token: String): McProfile? {
        val result = http.get("$BASE/minecraft/profile", bearer = token)
        // A 404 means the account has no profile yet, so it is checked before check(), which would
        // otherwise throw a service error.
        if (result.code == NOT_FOUND) return null
        return parse(check(result, "Loading your Minecraft profile"))
    }

    /** Whether the account owns the game, judged by its mcstore entitlements. */
    fun ownsGame(token: String): Boolean {
        val result = http.get("$BASE/entitlements/mcstore", bearer = token)
        // Any failed request, 401 included, reports false instead of throwing.
        if (!result.ok) return false
        // A malformed body or a missing "items" array becomes null here and so yields false.
        return runCatching {
            json.parseToJsonElement(result.body).jsonObject["items"]?.jsonArray
        }.getOrNull()?.any { item ->
            (item.jsonObject["name"] as? JsonPrimitive)?.contentOrNull in GAME_ENTITLEMENTS
        } ?: false
    }

    /** Uploads a skin and returns the updated profile. */
    fun uploadSkin(token: String, file: Path, slim: Boolean): McProfile {
        val result = http.postMultipart(
            url = "$BASE/minecraft/profile/skins",
            bearer = token,
            fields = mapOf("variant" to if (slim) "slim" else "classic"),
            file = file,
        )
        return parse(check(result, "Changing your skin"))
    }

    fun resetSkin(token: String): McProfile {
        val result = http.delete("$BASE/minecraft/profile/skins/active", bearer = token)
        return parse(check(result, "Resetting your skin"))
    }

    fun showCape(token: String, capeId: String): McProfile {
        val body = buildJsonObject { put("capeId", capeId) }
        val result = http.putJson("$BASE/minecraft/profile/capes/active", body.toString(), bearer = token)
        return parse(check(result, "Changing your cape"))
    }

    fun hideCape(token: String): McProfile {
        val result = http.delete("$BASE/minecraft/profile/capes/active", bearer = token)
        return parse(check(result, "Hiding your cape"))
    }

    fun parse(body: String): McProfile {
        val root = json.parseToJsonElement(body).jsonObject
        // A profile missing id or name throws IllegalStateException; only skin and cape entries
        // may be incomplete.
        val id = root.str("id") ?: error("Profile without id")
        val name = root.str("name") ?: error("Profile without name")
        // Entries without id or url are dropped, and a missing array gives an empty list. A
        // non-object entry still throws.
        val skins = root["skins"]?.jsonArray?.mapNotNull { item ->
            val skin = item.jsonObject
            // An absent variant compares as null and is false, so the skin reads as classic.
            McSkin(
                id = skin.str("id") ?: return@mapNotNull null,
                // The API hands out http:// URLs; upgrade them to https.
                url = (skin.str("url") ?: return@mapNotNull null).replace("http://", "https://"),
                slim = skin.str("variant").equals("SLIM", ignoreCase = true),
                active = skin.str("state") == "ACTIVE",
            )
        } ?: emptyList()
        val capes = root["capes"]?.jsonArray?.mapNotNull { item ->
            val cape = item.jsonObject
            McCape(
                id = cape.str("id") ?: return@mapNotNull null,
                url = (cape.str("url") ?: return@mapNotNull null).replace("http://", "https://"),
                alias = cape.str("alias") ?: "Cape",
                active = cape.str("state") == "ACTIVE",
            )
        } ?: emptyList()
        return McProfile(id = id, name = name, skins = skins, capes = capes)
    }

    /**
     * Turns the service's failure codes into messages the player can act on.
     */
    private fun check(result: HttpResult, what: String): String {
        // Only a successful response returns its body; every other code throws.
        if (result.ok) return result.body
        return when (result.code) {
            UNAUTHORIZED -> throw AuthException.SignInAgain()

            // Skin changes are rate limited server-side.
            TOO_MANY -> error("$what: too many changes in a short time. Wait a minute and try again.")

            // Raised when the PNG is not a valid skin.
            BAD_REQUEST -> throw IllegalArgumentException(
                "$what: Minecraft rejected the file. Use a 64×64 or 64×32 PNG skin.",
            )

            else -> throw AuthException.Service(what, result.code)
        }
    }

    /**
     * Returns null for a missing key, a JSON null, or an array or object. Numbers and booleans
     * come back as their text.
     */
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull

    private companion object {
        const val BASE = "https://api.minecraftservices.com"
        const val NOT_FOUND = 404
        const val UNAUTHORIZED = 401
        const val TOO_MANY = 429
        const val BAD_REQUEST = 400

        // Entitlement names that count as owning the game.
        val GAME_ENTITLEMENTS = setOf("game_minecraft", "product_minecraft")
    }
}
