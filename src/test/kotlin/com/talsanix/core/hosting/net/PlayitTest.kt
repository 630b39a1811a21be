/*
 * Drives Playit against serve, which answers like playit.gg from the request path, Authorization
 * header and JSON body, and records each path in calls. The fields key, agentKnown, listed,
 * pending and raw hold the server's state. Tests change them between calls, and the create and
 * update handlers change listed and pending themselves, so later rundata answers reflect earlier
 * requests. Together the tests cover claiming and storing the secret, creating or moving the
 * tunnel, reading its status, error mapping, starting the agent and checking its download.
 */
package com.talsanix.core.hosting.net

import com.talsanix.core.auth.AuthHttp
import com.talsanix.core.auth.HttpResult
import com.talsanix.core.install.Downloader
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.io.TempDir

/** An [AuthHttp] whose GET/POST-with-headers go to [answer]; every other call fails the test. */
internal class FakeHttp(val answer: (url: String, body: String?, headers: Map<String, String>) -> HttpResult) : AuthHttp {
    /**
     * Both header-taking calls go to answer, with a GET passing a null body.
     */
    override fun getWithHeaders(url: String, headers: Map<String, String>) = answer(url, null, headers)
    override fun postJsonWithHeaders(url: String, json: String, headers: Map<String, String>) = answer(url, json, headers)
    override fun postForm(url: String, fields: Map<String, String>) = no()
    override fun postJson(url: String, json: String, bearer: String?) = no()
    override fun get(url: String, bearer: String?) = no()
    override fun putJson(url: String, json: String, bearer: String) = no()
    override fun delete(url: String, bearer: String) = no()
    override fun postMultipart(url: String, bearer: String, fields: Map<String, String>, file: Path) = no()
    override fun download(url: String, target: Path) = no()
    private fun no(): Nothing = error("not used")
}

private const val KEY = "0123456789abcdef0123456789ABCDEF"

class PlayitTest {
    @TempDir lateinit var dir: Path

    private val calls = mutableListOf<String>()
    private var key = KEY
    private var agentKnown = true
    /**
     * When set, every request is logged first and then gets this answer unchanged.
     */
    private var raw: HttpResult? = null
    private var listed: String? = null
    private var pending: String? = null
    /**
     * Lazy, because the TempDir field is injected only after the instance is constructed.
     */
    private val playit by lazy { Playit(FakeHttp(::serve), dir, "http://api") }

    private fun tunnel(port: Int, extra: String = "") =
        """{"id":"t1","name":"Fireout Client","local_port":$port,"display_address":"a.joinmc.link:7"$extra}"""

    /** playit.gg as seen from the requests: the claim calls go without a key, the rest need it. */
    private fun serve(url: String, body: String?, headers: Map<String, String>): HttpResult {
        val path = url.removePrefix("http://api")
        // The body is parsed unconditionally, so every call Playit makes here must carry JSON.
        val req = Json.parseToJsonElement(body!!).jsonObject
        fun arg(k: String) = req[k]?.jsonPrimitive?.content
        calls += path
        raw?.let { return it }
        val auth = headers["Authorization"]
        val data = when {
            // Claim paths refuse any Authorization header, while every other path demands exactly
            // Agent-Key with KEY, not whatever key currently holds.
            path.startsWith("/claim/") && auth != null -> return fail("KeyNotExpected")
            // Setup answers with the code it was sent, so a test can choose the claim state by
            // passing the state's name as the code.
            path == "/claim/setup" -> "\"${arg("code")}\""
            path == "/claim/exchange" -> """{"secret_key":"$key"}"""
            auth != "Agent-Key $KEY" -> return fail("Unauthorized")
            path.endsWith("/agents/rundata") && !agentKnown -> return fail("AgentVersionTooOld")
            path.endsWith("/agents/rundata") -> """{"agent_id":"ag1","tunnels":[${listed.orEmpty()}],"pending":[${pending.orEmpty()}]}"""
            path == "/tunnels/create" -> {
                val origin = (req["origin"] as JsonObject)["data"].toString()
                calls += "${arg("name")} ${arg("tunnel_type")} $origin"
                // Creating leaves the tunnel pending with no status message until a test lists it.
                pending = """{"id":"t1","name":"Fireout Client","status_msg":null}"""
                "{}"
            }
            path == "/tunnels/update" -> {
                calls += "${arg("tunnel_id")} ${arg("agent_id")} ${arg("local_ip")}:${arg("local_port")}"
                listed = tunnel(arg("local_port")!!.toInt())
                "{}"
            }
            else -> return fail("NotFound")
        }
        return HttpResult(200, """{"status":"success","data":$data}""")
    }

    private fun fail(type: String) = HttpResult(400, """{"status":"fail","data":{"type":"$type"}}""")

    /**
     * This is what a pending tunnel with no status message reports: no address and a setting-up
     * message.
     */
    private val setting = PlayitTunnel("t1", null, "playit.gg is setting up the tunnel")

    @Test
    fun `a claimed key is saved and a tunnel is created once for the server`() {
        // The code is made without a request: calls starts at /claim/exchange, the only request
        // finishClaim makes.
        val code = playit.newClaimCode()
        assertTrue(code.matches(Regex("[0-9a-f]{10}")))
        assertEquals("https://playit.gg/claim/$code", playit.claimUrl(code))
        playit.finishClaim(code)
        assertTrue(playit.linked)
        // The first call creates the tunnel, and the second finds it pending and creates nothing.
        // Each call reads rundata once before and once after its work.
        assertEquals(setting, playit.ensureTunnel(25565))
        assertEquals(setting, playit.ensureTunnel(25565))
        listed = tunnel(25565); pending = null
        assertEquals(PlayitTunnel("t1", "a.joinmc.link:7"), playit.ensureTunnel(25565))
        val rundata = listOf("/agents/rundata", "/v1/agents/rundata")
        assertEquals(
            listOf("/claim/exchange", "/agents/rundata", "/tunnels/create",
                """Fireout Client minecraft-java {"agent_id":"ag1","local_ip":"127.0.0.1","local_port":25565}""",
                "/v1/agents/rundata") + rundata + rundata,
            calls,
        )
    }

    @Test
    fun `claim states map, and only a hex key of 32 digits is written, atomically`() {
        val states = listOf("WaitingForUserVisit", "WaitingForUser", "UserAccepted", "UserRejected", "Gone")
        // Each state name is sent as the code and comes back echoed. The first four map to
        // PlayitClaim.entries in order, and Gone also maps to REJECTED.
        assertEquals(PlayitClaim.entries + PlayitClaim.REJECTED, states.map(playit::claimStatus))
        // A non-hex key and a 31-digit key are both refused before anything is written.
        for (bad in listOf("xyz456789abcdef0123456789abcdef0", KEY.drop(1))) {
            key = bad
            assertFailsWith<IllegalArgumentException> { playit.finishClaim("c") }
            assertFalse(Files.exists(playit.secretFile))
        }
        key = KEY
        // Afterwards the stale temporary file is gone and the old secret is replaced, leaving only
        // the secret file.
        Files.writeString(dir.resolve("playit.toml.tmp"), "stale")
        Files.writeString(playit.secretFile, "secret_key = \"ffff\"\n")
        playit.finishClaim("c")
        assertEquals("secret_key = \"$KEY\"\n", Files.readString(playit.secretFile))
        assertEquals(listOf(playit.secretFile), dir.listDirectoryEntries())
        assertEquals(KEY, playit.secret())
        // Unlinking twice does not throw. Once unlinked, the status is null and ensureTunnel
        // refuses to run.
        playit.unlink()
        playit.unlink()
        assertFalse(playit.linked)
        assertNull(playit.tunnelStatus())
        assertEquals("Link playit.gg first", assertFailsWith<IllegalStateException> { playit.ensureTunnel(1) }.message)
    }

    @Test
    fun `a listed tunnel is moved to a changed port and its status or a pending one's is read`() {
        playit.finishClaim("c")
        listed = tunnel(25565, ""","disabled_reason":"Overloaded"""")
        pending = """{"id":"t2","name":"Fireout Client","status_msg":"Allocating"}"""
        // A listed tunnel wins over a pending one and reports its disabled_reason as the message.
        assertEquals(PlayitTunnel("t1", "a.joinmc.link:7", "Overloaded"), playit.tunnelStatus())
        calls.clear()
        // The tunnel listed on 25565 is updated to 25570 rather than a new one being created.
        assertEquals(PlayitTunnel("t1", "a.joinmc.link:7"), playit.ensureTunnel(25570))
        assertEquals(listOf("/agents/rundata", "/tunnels/update", "t1 ag1 127.0.0.1:25570", "/v1/agents/rundata"), calls)
        listed = """{"id":"t9","name":"Other","local_port":1}"""
        // Tunnels are matched by name, so once the listed one is renamed the pending one is
        // reported instead.
        assertEquals(PlayitTunnel("t2", null, "Allocating"), playit.tunnelStatus())
        pending = null
        assertNull(playit.tunnelStatus())
    }

    @Test
    fun `a fail envelope and a non-JSON answer are told apart`() {
        raw = HttpResult(200, """{"status":"fail","data":{"type":"T","message":"Nope"}}""")
        // A fail envelope becomes an IllegalStateException carrying the server's message, even on
        // HTTP 200.
        assertEquals("playit.gg: Nope", assertFailsWith<IllegalStateException> { playit.claimStatus("c") }.message)
        raw = HttpResult(200, """{"status":"fail","data":"RequiresVerifiedAccount"}""")
        // A RequiresVerifiedAccount failure is turned into advice to verify the e-mail address.
        assertTrue(assertFailsWith<IllegalStateException> { playit.finishClaim("c") }.message!!.contains("Verify your e-mail"))
        raw = HttpResult(502, "<html>Bad gateway</html>")
        // A non-JSON answer, or an envelope without a status, becomes an IOException instead.
        assertEquals("playit.gg answered HTTP 502", assertFailsWith<IOException> { playit.claimStatus("c") }.message)
        raw = HttpResult(200, """{"data":{"type":"AgentVersionTooOld"}}""")
        assertEquals("playit.gg: AgentVersionTooOld", assertFailsWith<IOException> { playit.claimStatus("c") }.message)
    }

    @Test
    fun `the agent is started while playit gg doesn't know it, and stopped afterwards`() {
        playit.finishClaim("c")
        agentKnown = false
        var waits = 0
        lateinit var agent: Process
        // While rundata fails with AgentVersionTooOld, ensureTunnel starts the agent, waits once
        // and retries. The agent it started is no longer alive when it returns.
        val got = playit.ensureTunnel(25565, { ProcessBuilder("sleep", "30").start().also { agent = it; agentKnown = true } }, { waits++ })
        assertEquals(setting, got)
        assertEquals(1, waits)
        assertFalse(agent.isAlive)

        agentKnown = false
        val dead = assertFailsWith<IllegalStateException> {
            // An agent that exits at once, leaving playit.gg still unaware of it, ends in an
            // error.
            playit.ensureTunnel(25565, { ProcessBuilder("true").start().also { it.waitFor() } })
        }
        assertTrue(dead.message!!.startsWith("playit.gg's agent stopped"))
        raw = fail("Unauthorized")
        // Any other failure is thrown without starting the agent.
        assertEquals("playit.gg: Unauthorized", assertFailsWith<IllegalStateException> { playit.ensureTunnel(1, { error("started") }) }.message)
    }

    @Test
    fun `the agent download must match its checksum and leaves nothing behind`() {
        val into = dir.resolve("bin")
        val e = assertFailsWith<IOException> {
            Playit.ensureAgent(into, object : Downloader {
                override fun download(url: String, targetFile: Path) {
                    assertEquals(Playit.PLAYITD_URL, url)
                    Files.writeString(targetFile, "not the agent")
                }
            })
        }
        assertEquals("The playit.gg agent download didn't match its published checksum", e.message)
        // The bin directory is created but holds nothing after a checksum mismatch.
        assertEquals(emptyList(), into.listDirectoryEntries())
        // The socket name is placed under the Windows named-pipe prefix.
        assertEquals(
            listOf("a.exe", "--secret-path", "s.toml", "--log-path", "l.log", "--socket-path", "\\\\.\\pipe\\p"),
            Playit.agentCommand(Path.of("a.exe"), Path.of("s.toml"), Path.of("l.log"), "p"),
        )
    }
}
