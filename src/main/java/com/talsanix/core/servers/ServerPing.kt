/*
 * Queries a Java-Edition server's status over TCP and turns the JSON reply into a ServerStatus.
 * ping resolves the address through SrvResolver and opens a socket. It writes a length-framed
 * handshake and a status request built by packet, varInt and string, then reads the VarInt-framed
 * JSON reply and times the exchange. parseStatus and plainText turn that JSON into player counts,
 * version, MOTD with § codes stripped, and decoded icon bytes. Each ping opens its own socket and
 * closes it when done.
 */
package com.talsanix.core.servers

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Java-Edition Server List Ping. Performs the status handshake against the
 * endpoint resolved for the supplied address.
 */
object ServerPing {
    private const val DEFAULT_PORT = 25565
    private const val TIMEOUT_MS = 3000
    private const val PROTOCOL = 767
    /** Protocol string limit: 32767 characters, at most three UTF-8 bytes each. */
    private const val MAX_STRING_BYTES = 32767 * 3

    /** Host and port as [SrvResolver.split] reads them; 25565 where no port is given. */
    fun parseAddress(address: String): Pair<String, Int> {
        val (host, port) = SrvResolver.split(address)
        return host to (port ?: DEFAULT_PORT)
    }

    fun ping(address: String): ServerStatus {
        // Resolve SRV records: connect to the resolved endpoint, handshake with its host/port.
        val endpoint = SrvResolver.resolve(address)
        return Socket().use { socket ->
            val started = System.nanoTime()
            socket.connect(InetSocketAddress(endpoint.connectHost, endpoint.connectPort), TIMEOUT_MS)
            // Both the connect and every blocking read are bounded by TIMEOUT_MS, so a silent
            // server makes readVarInt or readFully throw instead of hanging.
            socket.soTimeout = TIMEOUT_MS
            val out = DataOutputStream(socket.getOutputStream())
            val input = DataInputStream(socket.getInputStream())

            // Handshake: id 0x00, protocol, host, port, next state 1 (status)
            out.write(packet {
                varInt(0x00)
                varInt(PROTOCOL)
                string(endpoint.handshakeHost)
                writeShort(endpoint.handshakePort)
                varInt(1)
            })
            // Status request: id 0x00
            out.write(packet { varInt(0x00) })
            out.flush()

            // The outer length and packet id are discarded. Only the JSON string's own length is
            // checked against MAX_STRING_BYTES before the buffer is allocated.
            readVarInt(input) // response packet length
            readVarInt(input) // packet id (0x00)
            val jsonLength = readVarInt(input)
            if (jsonLength < 0 || jsonLength > MAX_STRING_BYTES) {
                throw IOException("Invalid status response length: $jsonLength")
            }
            val json = ByteArray(jsonLength).also { input.readFully(it) }
            // Latency spans connect through the last JSON byte. Nanoseconds divided by 1_000_000
            // give whole milliseconds, truncated.
            val latencyMs = (System.nanoTime() - started) / 1_000_000
            parseStatus(String(json, Charsets.UTF_8), latencyMs)
        }
    }

    fun parseStatus(json: String, latencyMs: Long): ServerStatus {
        val root = Json.parseToJsonElement(json).jsonObject
        val players = root["players"]?.jsonObject
        // A value like data:image/png;base64,AAAA becomes AAAA. Without the marker, substringAfter
        // yields an empty string, which is then treated as no icon.
        val favicon = (root["favicon"] as? JsonPrimitive)?.contentOrNull
            ?.substringAfter("base64,", "")
        // Missing or non-numeric counts fall back to 0, and a missing version name falls back to
        // "?".
        return ServerStatus(
            online = players?.get("online")?.jsonPrimitive?.intOrNull ?: 0,
            max = players?.get("max")?.jsonPrimitive?.intOrNull ?: 0,
            version = FORMAT_CODE.replace(
                root["version"]?.jsonObject?.get("name")?.jsonPrimitive?.contentOrNull ?: "?", ""
            ).trim(),
            motd = FORMAT_CODE.replace(plainText(root["description"]), "")
                .lines().joinToString("\n") { it.trim() }.trim(),
            latencyMs = latencyMs,
            icon = favicon?.takeIf { it.isNotBlank() }?.let {
                // Invalid Base64 leaves the icon null instead of failing the whole ping.
                runCatching { Base64.getDecoder().decode(it) }.getOrNull()
            },
        )
    }

    /** Flattens a Minecraft chat component (such as the MOTD) to plain text. */
    fun plainText(element: JsonElement?): String = when (element) {
        null -> ""
        is JsonPrimitive -> element.contentOrNull.orEmpty()
        is JsonArray -> element.joinToString("") { plainText(it) }
        is JsonObject -> {
            // An object yields its own text followed by its extra children, recursively, so
            // {text:"A",extra:["B",{text:"C"}]} flattens to ABC.
            val own = plainText(element["text"])
            val children = element["extra"]?.let { plainText(it) }.orEmpty()
            own + children
        }
    }

    private fun packet(build: DataOutputStream.() -> Unit): ByteArray {
        // The body is built first so that its exact byte size can prefix it as a VarInt.
        val body = ByteArrayOutputStream().also { DataOutputStream(it).build() }.toByteArray()
        val framed = ByteArrayOutputStream()
        val out = DataOutputStream(framed)
        out.varInt(body.size)
        out.write(body)
        return framed.toByteArray()
    }

    internal fun DataOutputStream.string(value: String) {
        // The prefix counts UTF-8 bytes, not characters, so é adds 2.
        val bytes = value.toByteArray(Charsets.UTF_8)
        varInt(bytes.size)
        write(bytes)
    }

    internal fun DataOutputStream.varInt(value: Int) {
        var v = value
        // Seven bits are written per byte, low bits first, with 0x80 marking continuation; ushr
        // makes negative values end after five bytes. For example, 300 writes 0xAC and then 0x02.
        while (v and 0x7F.inv() != 0) {
            writeByte((v and 0x7F) or 0x80)
            v = v ushr 7
        }
        writeByte(v)
    }

    @Throws(IOException::class)
    private fun readVarInt(input: DataInputStream): Int {
        var result = 0
        var shift = 0
        while (true) {
            val b = input.readUnsignedByte()
            // This reverses varInt: 0xAC then 0x02 gives 0x2C or (2 shl 7) = 300.
            result = result or ((b and 0x7F) shl shift)
            if (b and 0x80 == 0) return result
            shift += 7
            // At most five bytes are read; a continuation bit on the fifth throws
            // IllegalArgumentException rather than IOException.
            require(shift < 35) { "VarInt too long" }
        }
    }
}
