/*
 * Tests MinecraftProfiles against RecordingHttp, a fake AuthHttp. RecordingHttp logs every request
 * as a string and answers from a swappable function. Tests can then assert both the exact requests
 * sent and how each status and body becomes profile data or an exception. Tests replace answer and
 * clear calls between steps.
 */
package com.talsanix.core.auth

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Records each call as "METHOD url bearer payload" and answers with [answer]. */
class RecordingHttp(var answer: (String) -> HttpResult = { HttpResult(200, "{}") }) : AuthHttp {
    val calls = mutableListOf<String>()
    // The call is logged before answer runs, so requests whose answer fails are still recorded.
    private fun on(call: String) = answer(call.also { calls += it })
    override fun postForm(url: String, fields: Map<String, String>) = on("FORM $url $fields")
    override fun postJson(url: String, json: String, bearer: String?) = on("POST $url $bearer $json")
    override fun get(url: String, bearer: String?) = on("GET $url $bearer")
    override fun putJson(url: String, json: String, bearer: String) = on("PUT $url $bearer $json")
    override fun delete(url: String, bearer: String) = on("DELETE $url $bearer")
    override fun postMultipart(url: String, bearer: String, fields: Map<String, String>, file: Path) =
        on("MULTIPART $url $bearer $fields ${file.fileName}")
    // No test here downloads. error throws IllegalStateException if one is attempted.
    override fun download(url: String, target: Path) = error("no download")
}

class MinecraftProfilesTest {
    private val api = "https://api.minecraftservices.com"
    /**
     * Skin s0 is inactive with a url, s1 is active and slim, and s2 is active but has no url. One
     * cape lacks an id, and c1 has one.
     */
    private val body = """{"id":"u1","name":"Steve","skins":[
        {"id":"s0","url":"http://t/old","state":"INACTIVE"},{"id":"s1","url":"http://t/a","variant":"SLIM","state":"ACTIVE"},
        {"id":"s2","state":"ACTIVE"}],"capes":[{"url":"http://t/x","state":"ACTIVE"},{"id":"c1","url":"http://t/c","state":"ACTIVE"}]}"""

    @Test
    fun `the profile is read with its active skin and cape`() {
        val http = RecordingHttp { HttpResult(200, body) }
        val p = MinecraftProfiles(http).profile("tok")!!
        assertEquals(listOf("GET $api/minecraft/profile tok"), http.calls)
        assertEquals("Steve", p.name)
        // s2 is dropped for lacking a url, so only s0 and s1 remain.
        assertEquals(listOf("s0", "s1"), p.skins.map { it.id })
        // The http url comes back as https, and variant SLIM sets slim.
        assertEquals(McSkin("s1", "https://t/a", slim = true, active = true), p.activeSkin)
        // A skin with no variant is classic.
        assertFalse(p.skins[0].slim)
        // The cape without an id is dropped. The body names no cape, and the third field reads
        // "Cape".
        assertEquals(McCape("c1", "https://t/c", "Cape", true), p.capes.single())
    }

    @Test
    fun `no profile, ownership and the change requests`() {
        val http = RecordingHttp { HttpResult(404, "") }
        val mp = MinecraftProfiles(http)
        // A 404 yields a null profile rather than an exception.
        assertNull(mp.profile("t"))
        assertFalse(mp.ownsGame("t"))
        // Ownership is true only when an item is named "game_minecraft".
        http.answer = { HttpResult(200, """{"items":[{"name":"x"},{"name":"game_minecraft"}]}""") }
        assertTrue(mp.ownsGame("t"))
        http.answer = { HttpResult(200, """{"items":[{"name":"x"}]}""") }
        assertFalse(mp.ownsGame("t"))
        http.answer = { HttpResult(200, body) }
        http.calls.clear()
        mp.uploadSkin("t", Path.of("s.png"), slim = true)
        mp.uploadSkin("t", Path.of("s.png"), slim = false)
        mp.resetSkin("t")
        mp.showCape("t", "c1")
        // hideCape returns the profile parsed from the response body.
        assertEquals("Steve", mp.hideCape("t").name)
        // Every request carries the token as bearer. The variant travels as a multipart field, and
        // showCape sends the cape id as JSON.
        assertEquals(
            listOf(
                "MULTIPART $api/minecraft/profile/skins t {variant=slim} s.png",
                "MULTIPART $api/minecraft/profile/skins t {variant=classic} s.png",
                "DELETE $api/minecraft/profile/skins/active t",
                """PUT $api/minecraft/profile/capes/active t {"capeId":"c1"}""",
                "DELETE $api/minecraft/profile/capes/active t",
            ),
            http.calls,
        )
    }

    @Test
    fun `failure codes map to messages the player can act on`() {
        val http = RecordingHttp()
        val mp = MinecraftProfiles(http)
        // Makes every later request answer with the given code and an empty body.
        fun status(code: Int) { http.answer = { HttpResult(code, "") } }
        // A 401 always means signing in again.
        status(401); assertFailsWith<AuthException.SignInAgain> { mp.profile("t") }
        // A 429 surfaces as an IllegalStateException whose message mentions "too many".
        status(429); assertTrue("too many" in assertFailsWith<IllegalStateException> { mp.resetSkin("t") }.message!!)
        status(400)
        val bad = assertFailsWith<IllegalArgumentException> { mp.uploadSkin("t", Path.of("s.png"), false) }
        // A 400 on upload names the action and the accepted skin sizes.
        assertEquals("Changing your skin: Minecraft rejected the file. Use a 64×64 or 64×32 PNG skin.", bad.message)
        status(503)
        // Other failures become Service errors that name the action and the HTTP code.
        assertEquals("Hiding your cape failed (HTTP 503). Try again in a moment.",
            assertFailsWith<AuthException.Service> { mp.hideCape("t") }.message)
    }
}
