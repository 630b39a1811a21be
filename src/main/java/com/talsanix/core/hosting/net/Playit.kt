package com.talsanix.core.hosting.net

import com.talsanix.core.auth.AuthHttp
import com.talsanix.core.install.Downloader
import com.talsanix.core.platform.HostPlatform
import com.talsanix.core.update.Sha256
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Everything playit.gg: claiming a code for an agent key, and keeping a tunnel
 * pointed at the local server, which a bundled `playitd` then runs.
 *
 * Every call answers in the same envelope: `{ "status": "success" | "fail",
 * "data": … }`.
 */
class Playit(
    private val http: AuthHttp,
    private val dir: Path,
    private val api: String = API,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /** Where the key is kept, as the TOML `playitd` reads. */
    val secretFile: Path get() = dir.resolve("playit.toml")

    /** Whether a key has been claimed. */
    val linked: Boolean get() = secret() != null

    /** The key, once it has been claimed. */
    fun secret(): String? = runCatching {
        // A missing or unreadable file, or one without a hex `secret_key`, gives null. The file is
        // read afresh on every call.
        Regex("secret_key\\s*=\\s*\"([0-9a-fA-F]+)\"")
            .find(Files.readString(secretFile))
            ?.groupValues?.get(1)
    }.getOrNull()

    // ---- claiming ----

    /** Five random bytes as hex, for the [claimUrl] page. */
    fun newClaimCode(): String {
        val bytes = ByteArray(CLAIM_BYTES).also { SecureRandom().nextBytes(it) }
        // "%02x" turns each byte into two hex digits, so 5 bytes give a 10-character code, e.g.
        // 0x0a → "0a".
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun claimUrl(code: String): String = "https://playit.gg/claim/$code"

    fun claimStatus(code: String): PlayitClaim {
        val data = call(
            "/claim/setup",
            obj(
                "code" to str(code),
                "agent_type" to str("self-managed"),
                "version" to str(AGENT_VERSION),
            ),
        )
        // Anything but these three means the code will not claim anything.
        return when (data.jsonPrimitive.content) {
            "WaitingForUserVisit" -> PlayitClaim.WAITING_FOR_VISIT
            "WaitingForUser" -> PlayitClaim.WAITING_FOR_APPROVAL
            "UserAccepted" -> PlayitClaim.APPROVED
            else -> PlayitClaim.REJECTED
        }
    }

    /**
     * Trade an approved code for the secret, and write it where `playitd`
     * reads it.
     */
    fun finishClaim(code: String) {
        val secret = call("/claim/exchange", obj("code" to str(code)))
            .jsonObject["secret_key"]?.jsonPrimitive?.contentOrNull
        // Only hex of 32 or more digits is kept. That keeps it within what the `secret()` regex
        // reads back, so a written key always counts as linked.
        require(secret != null && secret.matches(Regex("[0-9a-fA-F]{32,}"))) {
            "playit.gg didn't return a key"
        }

        // Written beside the key file and moved over it, so it is never half written.
        Files.createDirectories(dir)
        // As a sibling, the temp file sits on the same filesystem as the target. A leftover
        // `playit.toml.tmp` is overwritten.
        val tmp = secretFile.resolveSibling("${secretFile.fileName}.tmp")
        Files.writeString(tmp, "secret_key = \"$secret\"\n")
        Files.move(tmp, secretFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    @Throws(IOException::class)
    fun unlink() {
        // An already-missing key file is not an error.
        Files.deleteIfExists(secretFile)
    }

    // ---- the tunnel ----

    /**
     * Make sure the client's server has a tunnel pointed at [port], creating one
     * the first time. Returns where to send players, or the state playit.gg is
     * still working towards.
     */
    fun ensureTunnel(port: Int): PlayitTunnel {
        val secret = secret() ?: error("Link playit.gg first")
        val rundata = call("/agents/rundata", JsonObject(emptyMap()), secret).jsonObject
        val agentId = rundata["agent_id"]?.jsonPrimitive?.contentOrNull
            ?: error("playit.gg didn't say which agent this is")
        // A missing or non-array field counts as no tunnels.
        val tunnels = rundata["tunnels"] as? JsonArray ?: emptyList()
        val pending = rundata["pending"] as? JsonArray ?: emptyList()

        // Tunnels are matched by name alone, and the first match is used.
        val existing = tunnels.map { it.jsonObject }.firstOrNull { it.text("name") == TUNNEL_NAME }
        val inProgress = pending.map { it.jsonObject }.firstOrNull { it.text("name") == TUNNEL_NAME }
        when {
            existing != null -> {
                val current = existing["local_port"]?.jsonPrimitive?.intOrNull
                // A missing `local_port` reads as null, which never equals `port`, so the tunnel
                // gets updated.
                if (current != port) {
                    // Point the existing tunnel at the new port.
                    call(
                        "/tunnels/update",
                        obj(
                            "tunnel_id" to str(existing.text("id")!!),
                            "local_ip" to str(LOCAL_IP),
                            "local_port" to JsonPrimitive(port),
                            "agent_id" to str(agentId),
                            "enabled" to JsonPrimitive(true),
                        ),
                        secret,
                    )
                }
            }
            // A create is sent only when the tunnel is neither listed nor pending.
            inProgress == null -> call("/tunnels/create", createRequest(agentId, port), secret)
        }

        // The state is read again after any create or update. If the new tunnel is not listed yet,
        // an empty id stands for it.
        return tunnelStatus() ?: PlayitTunnel("", null, "playit.gg is setting up the tunnel")
    }

    /**
     * [ensureTunnel], starting the agent with [startAgent] while playit.gg does
     * not yet know it and polling until it does. The agent is stopped again
     * afterwards.
     */
    fun ensureTunnel(port: Int, startAgent: () -> Process, onWaiting: () -> Unit = {}): PlayitTunnel =
        tunnelOnceAgentKnown(port) ?: run {
            // Only reached when the first attempt found the agent unknown, so `onWaiting` runs at
            // most once.
            onWaiting()
            val agent = startAgent()
            try {
                val deadline = System.currentTimeMillis() + AGENT_INTRO_MS
                var tunnel: PlayitTunnel? = null
                while (tunnel == null) {
                    // The agent dying is checked before the deadline. With 90 s and 3 s sleeps,
                    // that is about 30 polls.
                    check(agent.isAlive) {
                        "playit.gg's agent stopped before it connected (see playit-intro.log in the hosting folder)"
                    }
                    check(System.currentTimeMillis() < deadline) {
                        "playit.gg didn't see the agent connect. Check your internet and try again."
                    }
                    Thread.sleep(AGENT_POLL_MS)
                    tunnel = tunnelOnceAgentKnown(port)
                }
                tunnel
            } finally {
                // Runs on success, timeout and a dead agent alike. The agent gets 5 s to exit
                // before it is killed.
                agent.destroy()
                if (!agent.waitFor(AGENT_STOP_S, TimeUnit.SECONDS)) {
                    agent.destroyForcibly()
                }
            }
        }

    /** Null while playit.gg answers [AGENT_UNKNOWN]. */
    private fun tunnelOnceAgentKnown(port: Int): PlayitTunnel? = try {
        ensureTunnel(port)
    } catch (stale: IllegalStateException) {
        // Only the agent-unknown failure means "keep waiting". The message comes from `call`,
        // whose "fail" message ends with the `type` or `message` field, so it is matched by
        // suffix. Every other failure, including "Link playit.gg first", goes to the caller.
        if (stale.message?.endsWith(AGENT_UNKNOWN) != true) throw stale
        null
    }

    /** Where the tunnel got to, or null if no tunnel exists yet. */
    fun tunnelStatus(): PlayitTunnel? {
        val secret = secret() ?: return null
        // The versioned endpoint, unlike the one [ensureTunnel] asks.
        val rundata = call("/v1/agents/rundata", JsonObject(emptyMap()), secret).jsonObject
        val tunnels = rundata["tunnels"] as? JsonArray ?: emptyList()
        val pending = rundata["pending"] as? JsonArray ?: emptyList()

        tunnels.map { it.jsonObject }.firstOrNull { it.text("name") == TUNNEL_NAME }?.let {
            // A listed tunnel without an `id` throws here.
            return PlayitTunnel(it.text("id")!!, it.text("display_address"), it.text("disabled_reason"))
        }
        pending.map { it.jsonObject }.firstOrNull { it.text("name") == TUNNEL_NAME }?.let {
            return PlayitTunnel(
                it.text("id")!!,
                null,
                it.text("status_msg") ?: "playit.gg is setting up the tunnel",
            )
        }
        return null
    }

    private fun createRequest(agentId: String, port: Int) = obj(
        "name" to str(TUNNEL_NAME),
        "tunnel_type" to str("minecraft-java"),
        "port_type" to str("tcp"),
        "port_count" to JsonPrimitive(1),
        "origin" to obj(
            "type" to str("agent"),
            "data" to obj(
                "agent_id" to str(agentId),
                "local_ip" to str(LOCAL_IP),
                "local_port" to JsonPrimitive(port),
            ),
        ),
        "enabled" to JsonPrimitive(true),
        "alloc" to JsonNull,
        "firewall_id" to JsonNull,
        "proxy_protocol" to JsonNull,
    )

    // ---- transport ----

    /** Post to [api] and unwrap the envelope. */
    private fun call(path: String, body: JsonObject, secret: String? = null): JsonElement {
        val headers = mutableMapOf<String, String>()
        // The claim calls go without a key.
        if (secret != null) headers["Authorization"] = "Agent-Key $secret"

        val response = http.postJsonWithHeaders("$api$path", body.toString(), headers)
        // A body that isn't a JSON object, such as an HTML error page, is reported by its HTTP
        // code. Otherwise the code is never checked, and the envelope's status decides.
        val envelope = runCatching { json.parseToJsonElement(response.body).jsonObject }.getOrNull()
            ?: throw IOException("playit.gg answered HTTP ${response.code}")

        val data = envelope["data"] ?: JsonNull
        val status = envelope["status"]?.jsonPrimitive?.contentOrNull
        // A "fail" status throws IllegalStateException, which `tunnelOnceAgentKnown` inspects. A
        // missing or unexpected status throws IOException instead, so it can never be taken for an
        // unknown agent.
        if (status == "fail") error("playit.gg: ${data.readable()}")
        if (status != "success") throw IOException("playit.gg: ${data.readable()}")
        return data
    }

    private fun JsonElement.readable(): String {
        val obj = this as? JsonObject
        // `message` is preferred over `type`. Anything else is shown as raw JSON.
        val found = obj?.let { it.text("message") ?: it.text("type") }
            ?: (this as? JsonPrimitive)?.contentOrNull
            ?: toString()
        if (found == UNVERIFIED) {
            return "$found. Verify your e-mail from the message playit.gg sent you, then try again."
        }
        return found
    }

    /**
     * Null for a missing key, JSON null, or an object or array value.
     */
    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun obj(vararg pairs: Pair<String, JsonElement>) = JsonObject(pairs.toMap())

    private fun str(value: String) = JsonPrimitive(value)

    companion object {
        const val API = "https://api.playit.gg"

        /** The name the tunnel is created with, and how it is found again. */
        const val TUNNEL_NAME = "Fireout Client"

        private const val LOCAL_IP = "127.0.0.1"
        private const val CLAIM_BYTES = 5

        /** The agent version sent when claiming. */
        private const val AGENT_VERSION = "playit 2.0.2"

        private const val AGENT_UNKNOWN = "AgentVersionTooOld"

        private const val UNVERIFIED = "RequiresVerifiedAccount"

        // How long the agent gets to connect, how often to check, and how long it gets to stop.
        private const val AGENT_INTRO_MS = 90_000L
        private const val AGENT_POLL_MS = 3_000L
        private const val AGENT_STOP_S = 5L

        /** The pinned agent build, 2.0.2, and its published checksum. */
        const val PLAYITD_VERSION = "2.0.2"
        const val PLAYITD_URL =
            "https://github.com/playit-cloud/playit-agent/releases/download/v2.0.2/playitd-windows-x86_64-signed.exe"
        const val PLAYITD_SHA256 = "6e62da9f56a3bcf72e0c62c29e94609c847cc9b110c460f68b20035525985238"

        /** Whether there is an agent we carry for this computer; only Windows. */
        fun agentAvailable(platform: HostPlatform = HostPlatform.current) = platform.isWindows()

        /** The command line that runs `playitd` with a saved key. */
        fun agentCommand(exe: Path, secret: Path, log: Path, pipe: String) = listOf(
            exe.toString(),
            "--secret-path", secret.toString(),
            "--log-path", log.toString(),
            "--socket-path", "\\\\.\\pipe\\$pipe",
        )

        /** The agent, downloaded once into [dir] and reused while its checksum matches. */
        fun ensureAgent(dir: Path, downloader: Downloader): Path {
            val exe = dir.resolve("playitd-$PLAYITD_VERSION.exe")
            // The file is hashed on every call, so one that has been altered or cut short is
            // downloaded again.
            if (Files.isRegularFile(exe) && Sha256.of(exe).equals(PLAYITD_SHA256, ignoreCase = true)) {
                return exe
            }
            Files.createDirectories(dir)

            // Into a scratch name first, so a checksum that fails does not leave
            // a bad file behind.
            val part = dir.resolve("playitd-$PLAYITD_VERSION.exe.part")
            downloader.download(PLAYITD_URL, part)
            val actual = Sha256.of(part)
            if (!actual.equals(PLAYITD_SHA256, ignoreCase = true)) {
                Files.deleteIfExists(part)
                throw IOException("The playit.gg agent download didn't match its published checksum")
            }
            // Replaces an existing exe whose checksum did not match.
            Files.move(part, exe, StandardCopyOption.REPLACE_EXISTING)
            return exe
        }
    }
}
