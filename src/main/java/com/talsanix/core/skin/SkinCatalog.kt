package com.talsanix.core.skin

import com.talsanix.core.install.Downloader
import com.talsanix.core.modrinth.HttpApi

import java.io.IOException
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Finds online skins and capes and turns them into validated PNG files in the local cache.
 *
 * Two online sources:
 *  - Gallery — MineSkin's skin feed, paged with [gallery], and its cape list ([capes]).
 *  - Player — any Mojang username ([player], [playerCape]) resolved to a UUID and the skin/cape
 *    it currently wears, read from Mojang's session server.
 *
 * Every download goes through the [SkinFiles] checks before it is kept in the cache.
 */
class SkinCatalog(
    private val http: HttpApi,
    private val downloader: Downloader,
    private val cacheDir: Path,
    private val galleryBase: String = "https://api.mineskin.org/v2",
    private val mojangApi: String = "https://api.mojang.com",
    private val sessionServer: String = "https://sessionserver.mojang.com",
) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Gallery skins, optionally filtered by [query] and continued from a prior page via
     * [after]. Pass the returned cursor back in as [after] to load more.
     */
    fun gallery(query: String = "", after: String? = null, size: Int = PAGE_SIZE): SkinResults {
        val params = buildList {
            add("size=$size")
            // A blank or whitespace-only query sends no filter parameter at all.
            if (query.trim().isNotEmpty()) add("filter=${enc(query.trim())}")
            if (after != null) add("after=${enc(after)}")
        }.joinToString("&")
        val root = json.parseToJsonElement(http.get("$galleryBase/skins?$params")).jsonObject
        val skins = (root["skins"] as? JsonArray)
            .orEmpty()
            .mapNotNull { el ->
                val obj = el as? JsonObject ?: return@mapNotNull null
                // Entries without a valid texture hash are dropped, and the hash stands in as the
                // id when uuid is absent.
                val hash = str(obj, "texture")?.takeIf(::isHash) ?: return@mapNotNull null
                OnlineSkin(str(obj, "uuid") ?: hash, displayName(str(obj, "name")), hash, SkinSource.GALLERY)
            }
            .distinctBy { it.textureHash }
        // The cursor comes from the filtered list, so a page whose entries all fail the hash check
        // ends paging even if the server offered a next page.
        val nextCursor = (root["pagination"] as? JsonObject)
            ?.get("next")?.let { it as? JsonObject }
            ?.let { str(it, "after") }
            ?.takeIf { skins.isNotEmpty() }    // no cursor when this page is empty
        return SkinResults(skins, nextCursor)
    }

    /**
     * Public capes from the gallery, optionally filtered by [query] (matched against the alias).
     * The list is fetched in full and narrowed locally.
     */
    fun capes(query: String = ""): List<OnlineCape> {
        val root = json.parseToJsonElement(http.get("$galleryBase/capes")).jsonObject
        val term = query.trim()
        return (root["capes"] as? JsonArray).orEmpty().mapNotNull { el ->
            val obj = el as? JsonObject ?: return@mapNotNull null
            val hash = str(obj, "hash")?.takeIf(::isHash) ?: return@mapNotNull null
            val alias = str(obj, "alias") ?: return@mapNotNull null
            // Only capes whose support is exactly "public" are listed.
            if (str(obj, "support") != "public") return@mapNotNull null
            if (term.isNotEmpty() && !alias.contains(term, ignoreCase = true)) return@mapNotNull null
            OnlineCape(str(obj, "uuid") ?: hash, alias, hash, SkinSource.GALLERY)
        }
    }

    /**
     * The cape that [name] is currently wearing, or null if they don't have one (or
     * the name doesn't exist). Two calls: username to UUID, then UUID to signed textures.
     */
    fun playerCape(name: String): OnlineCape? {
        // Names outside 3–16 letters, digits or underscores return null before any network request
        // is made.
        val clean = name.trim().takeIf { it.matches(PLAYER_NAME) } ?: return null
        val profileJson = notFoundAsNull { http.get("$mojangApi/users/profiles/minecraft/${enc(clean)}") }
            ?.takeIf { it.isNotBlank() }
            ?.let { json.parseToJsonElement(it).jsonObject }
        val uuid = profileJson?.let { str(it, "id") }
        val session = uuid?.let { notFoundAsNull { http.get("$sessionServer/session/minecraft/profile/$uuid") } }
        val textures = session?.let(::textures)
        val capeUrl = textures?.get("CAPE")?.jsonObject?.let { str(it, "url") }
        // The texture hash is the last path segment of the cape URL. If it doesn't pass isHash,
        // the method returns null instead of building a cape with an unusable hash.
        val hash = capeUrl?.substringAfterLast('/')?.takeIf(::isHash)
        return if (uuid == null || hash == null) null
            else OnlineCape(uuid, (profileJson?.let { str(it, "name") } ?: clean) + "'s cape", hash, SkinSource.PLAYER)
    }

    /** Download the full-resolution cape PNG into the cache, validated, and return its path. */
    fun downloadCape(cape: OnlineCape): Path {
        val cached = cacheDir.resolve("cape-${cape.textureHash}.png")
        if (Files.isRegularFile(cached)) return cached
        Files.createDirectories(cacheDir)
        // The download lands in a .part file, so the cached name only ever appears after
        // validation has passed.
        val tmp = cacheDir.resolve("cape-${cape.textureHash}.part.png")
        downloader.download(cape.textureUrl, tmp)
        try {
            SkinFiles.validateCape(tmp)
        } catch (e: IllegalArgumentException) {
            Files.deleteIfExists(tmp)
            throw e
        }
        // REPLACE_EXISTING covers a concurrent call that finished the same hash first; both files
        // hold validated content for the same hash.
        Files.move(tmp, cached, StandardCopyOption.REPLACE_EXISTING)
        return cached
    }

    /** The profile's `textures` property is base64-encoded JSON; returns its `textures` object, or null. */
    private fun textures(profileJson: String): JsonObject? {
        val props = json.parseToJsonElement(profileJson).jsonObject["properties"]?.jsonArray ?: return null
        val encoded = props.map { it.jsonObject }
            .firstOrNull { str(it, "name") == "textures" }
            ?.let { str(it, "value") }
            ?: return null
        // The Base64 decoder throws IllegalArgumentException on malformed input, so a bad textures
        // value propagates instead of returning null.
        val decoded = String(Base64.getDecoder().decode(encoded), Charsets.UTF_8)
        return json.parseToJsonElement(decoded).jsonObject["textures"]?.jsonObject
    }

    /**
     * The skin that [name] is currently wearing, or null if the name doesn't exist.
     * The session call also carries the skin's model (classic vs slim).
     */
    fun player(name: String): OnlineSkin? {
        val clean = name.trim().takeIf { it.matches(PLAYER_NAME) } ?: return null
        val profileJson = notFoundAsNull { http.get("$mojangApi/users/profiles/minecraft/${enc(clean)}") }
            ?.takeIf { it.isNotBlank() }
            ?.let { json.parseToJsonElement(it).jsonObject }
            ?: return null
        val uuid = str(profileJson, "id") ?: return null
        val session = notFoundAsNull { http.get("$sessionServer/session/minecraft/profile/$uuid") } ?: return null
        return skinFromProfile(session, uuid, str(profileJson, "name") ?: clean)
    }

    private fun skinFromProfile(profileJson: String, uuid: String, displayName: String): OnlineSkin? {
        val skin = textures(profileJson)?.get("SKIN")?.jsonObject ?: return null
        val url = str(skin, "url") ?: return null
        val hash = url.substringAfterLast('/').takeIf(::isHash) ?: return null
        // A missing metadata or model field leaves slim false, meaning the classic model.
        val model = skin["metadata"]?.jsonObject?.let { str(it, "model") }
        return OnlineSkin(uuid, displayName, hash, SkinSource.PLAYER, slim = model == "slim")
    }

    /**
     * Download the full-resolution texture into the cache, validated as a full-body skin,
     * and return its path. The hash names the file, so re-downloading dedups for free.
     */
    fun download(skin: OnlineSkin): Path {
        val cached = cacheDir.resolve("${skin.textureHash}.png")
        if (Files.isRegularFile(cached)) {
            // Re-check cached entries too, so an old cache entry can't bypass the full-body rule.
            if (!SkinFiles.hasBody(SkinFiles.validateSkin(cached))) {
                throw IllegalArgumentException(HEAD_ONLY)
            }
            return cached
        }
        Files.createDirectories(cacheDir)
        val tmp = cacheDir.resolve("${skin.textureHash}.part.png")
        downloader.download(skin.textureUrl, tmp)
        try {
            if (!SkinFiles.hasBody(SkinFiles.validateSkin(tmp))) {
                throw IllegalArgumentException(HEAD_ONLY)
            }
        } catch (e: IllegalArgumentException) {
            Files.deleteIfExists(tmp)
            throw e
        }
        // The move happens only after the full-body check, so a head-only texture never takes the
        // cached name.
        Files.move(tmp, cached, StandardCopyOption.REPLACE_EXISTING)
        return cached
    }

    /** Runs [call]; an IOException whose message ends in a 404 or 204 status becomes null. */
    private fun notFoundAsNull(call: () -> String): String? = try {
        call()
    } catch (e: IOException) {
        val msg = e.message.orEmpty()
        // Only messages ending in " 404" or " 204" count as a missing player; any other
        // IOException, such as a 500 or a timeout, still propagates to the caller.
        if (msg.endsWith(" 404") || msg.endsWith(" 204")) null else throw e
    }

    private fun str(obj: JsonObject, key: String): String? = (obj[key] as? JsonPrimitive)?.contentOrNull

    private fun isHash(value: String) = HASH.matches(value)

    // Names of the form "word-hexid" look generated; they are shown as UNTITLED instead.
    private fun displayName(raw: String?): String {
        val name = raw?.trim()
        if (name.isNullOrEmpty() || GENERATED.matches(name)) return UNTITLED
        return name
    }

    private fun enc(value: String) = URLEncoder.encode(value, Charsets.UTF_8)

    companion object {
        const val PAGE_SIZE = 24
        // Only lowercase hex of 32–64 chars passes, so an uppercase hash is rejected.
        private val HASH = Regex("^[0-9a-f]{32,64}$")
        private val PLAYER_NAME = Regex("^[A-Za-z0-9_]{3,16}$")
        // For example, "steve-a1b2c3" matches and is shown as UNTITLED, while "cool-skin" does not
        // match because "skin" isn't hex.
        private val GENERATED = Regex("^[a-z0-9]+-[0-9a-f]{6,}$")
        const val UNTITLED = "Untitled skin"
        private const val HEAD_ONLY = "This texture is only a head, not a full skin."
    }
}
