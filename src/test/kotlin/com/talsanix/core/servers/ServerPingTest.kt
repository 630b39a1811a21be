/*
 * Runs ServerPing against a one-shot loopback server that speaks the length-prefixed VarInt
 * framing of the game's status protocol. The helper thread records the handshake and status
 * request the client sends, waits 30 ms, then replies with a framed JSON body. The tests also
 * check VarInt encoding, address parsing, and how SrvResolver parses, ranks and uses SRV records
 * only for bare domain names. The DNS lookup is passed in as a lambda so that no real DNS query is
 * made.
 */
package com.talsanix.core.servers

import com.talsanix.core.servers.ServerPing.varInt
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ServerPingTest {
    /**
     * Writes a VarInt: the low 7 bits go first, and the 0x80 bit is set on every byte except the
     * last.
     */
    private fun DataOutputStream.vi(x: Int) { var v = x; while (v >= 0x80) { writeByte(v and 0x7F or 0x80); v = v ushr 7 }; writeByte(v) }
    /**
     * Reads a VarInt by OR-ing each byte's low 7 bits in at a shift that grows by 7, stopping at
     * the first byte below 0x80.
     */
    private fun DataInputStream.vi(): Int { var r = 0; var s = 0; while (true) { val b = readUnsignedByte(); r = r or (b and 0x7F shl s); if (b < 0x80) return r; s += 7 } }
    private fun bytes(f: DataOutputStream.() -> Unit) = ByteArrayOutputStream().also { DataOutputStream(it).f() }.toByteArray()

    /** Answers one status handshake on loopback with [body]; returns the address and what the client sent. */
    private fun serve(got: MutableList<Any>, body: ByteArray): String {
        // Port 0 takes a free port; the 5-second accept timeout ends the thread if the client
        // never connects.
        val ss = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 5000 }
        thread(isDaemon = true) {
            ss.use { ss.accept().use { s ->
                val i = DataInputStream(s.getInputStream())
                // The first frame is the handshake; its length prefix is read and the frame is
                // parsed from its own buffer, so available() can show any bytes left unparsed.
                val h = DataInputStream(ByteArray(i.vi()).also(i::readFully).inputStream())
                // Records packet id, protocol version, host, port, next state and leftover byte
                // count, in that order.
                got.addAll(listOf(h.vi(), h.vi(), String(ByteArray(h.vi()).also(h::readFully)), h.readUnsignedShort(), h.vi(), h.available()))
                // The status request frame: its length, then its packet id.
                got.addAll(listOf(i.vi(), i.vi()))
                // The delay makes the measured latency at least 30 ms.
                Thread.sleep(30)
                s.getOutputStream().write(bytes { vi(body.size); write(body) })
            } }
        }
        return "127.0.0.1:${ss.localPort}"
    }

    @Test
    fun `ping reads players, version, stripped motd, favicon and latency from a status server`() {
        val json = """{"version":{"name":"§aPaper 1.21.4","protocol":767},"players":{"max":20,"online":3},
            "description":{"text":"§lHello ","extra":[{"text":"§cWorld"},"\n  second  "]},"favicon":"data:image/png;base64,AQI="}"""
        val got = java.util.Collections.synchronizedList(mutableListOf<Any>())
        // The reply body is packet id 0 followed by the JSON as a length-prefixed string.
        val address = serve(got, bytes { vi(0); val j = json.toByteArray(); vi(j.size); write(j) })
        val s = ServerPing.ping(address)
        // Colour codes are stripped and the extra parts are appended: "Hello " + "World" + "\n
        // second  " gives "Hello World\n  second  ", and trimming each line gives "Hello
        // World\nsecond".
        assertEquals(listOf<Any>(3, 20, "Paper 1.21.4", "Hello World\nsecond"), listOf(s.online, s.max, s.version, s.motd))
        assertContentEquals(byteArrayOf(1, 2), s.icon)
        assertTrue(s.latencyMs in 30..3000)
        // The handshake carries packet 0, protocol 767, the host, the real port, next state 1 and
        // no leftover bytes; the request is a 1-byte frame holding packet id 0.
        assertEquals(listOf<Any>(0, 767, "127.0.0.1", address.substringAfter(':').toInt(), 1, 0, 1, 0), got)

        // With no players or version, counts default to 0 and the version to "?"; a plain-string
        // description is stripped too, and an undecodable favicon gives a null icon.
        val p = ServerPing.parseStatus("""{"description":"§7A","favicon":"data:image/png;base64,!!"}""", 1)
        assertEquals(listOf<Any?>(0, 0, "?", "A", null), listOf(p.online, p.max, p.version, p.motd, p.icon))
        // A reply that declares a 200 000-byte JSON body but sends none ends in IOException.
        assertFailsWith<IOException> { ServerPing.ping(serve(mutableListOf(), bytes { vi(0); vi(200_000) })) }
    }

    @Test
    fun `varInt encodes minimally and parseAddress keeps many-colon hosts whole`() {
        // Maps each written byte to its unsigned value.
        fun enc(v: Int) = bytes { varInt(v) }.map { it.toInt() and 0xFF }
        // 300 is 0b1_0010_1100: the low 7 bits 0x2C with the continue bit give 0xAC, then 300 ushr
        // 7 = 2; -1 is taken as 32 unsigned bits and needs four 0xFF bytes and a final 0x0F.
        assertEquals(listOf(listOf(0), listOf(0x80, 1), listOf(0xAC, 2), listOf(255, 255, 255, 255, 15)), listOf(0, 128, 300, -1).map(::enc))
        // Input is trimmed, a non-numeric port falls back to 25565, brackets are removed from IPv6
        // hosts, and an unbracketed host with many colons is kept whole.
        assertEquals(listOf("host" to 25570, "host" to 25565, "::1" to 25565, "::1" to 25565, "::1" to 25570),
            listOf(" host:25570 ", "host:x", "[::1]", "::1", "[::1]:25570").map(ServerPing::parseAddress))
    }

    @Test
    fun `srv records are split, parsed, ranked and used only for bare domains`() {
        // split gives a null port when it is missing or not a number, keeps an unbracketed
        // many-colon host whole, and trims spaces.
        assertEquals(listOf("::1" to 25570, "::1" to null, "host" to null, "a:b:c" to null, "h" to 1),
            listOf("[::1]:25570", "[::1]", "host:abc", "a:b:c", " h:1 ").map(SrvResolver::split))
        // Fields are priority, weight, port and target; surrounding spaces and the target's
        // trailing dot are removed.
        assertEquals(SrvRecord(10, 5, 25570, "mc.example.org"), SrvResolver.parse(" 10 5 25570 mc.example.org. "))
        // Rejects port 0, a missing field, a non-numeric priority, an extra field and a port above
        // 65535.
        for (bad in listOf("10 5 0 x.", "10 5 25570", "a 5 25570 x.", "1 2 3 x y", "1 2 70000 x")) assertNull(SrvResolver.parse(bad))
        assertNull(SrvResolver.best(emptyList()))

        val asked = mutableListOf<String>()
        // Records the queried names. The lowest priority wins first, so "far" loses despite its
        // weight; among priority 10, weight 5 beats weight 1.
        val look = { n: String -> asked += n; listOf(SrvRecord(20, 99, 1, "far"), SrvRecord(10, 1, 2, "light"), SrvRecord(10, 5, 25580, "mc.real.net")) }
        // The endpoint connects to the SRV target and port but keeps the typed host with port
        // 25565 as its last two fields.
        assertEquals(ServerEndpoint("mc.real.net", 25580, "play.example", 25565), SrvResolver.resolve("play.example", look))
        // An explicit port skips SRV entirely.
        assertEquals(ServerEndpoint("play.example", 25570, "play.example", 25570), SrvResolver.resolve("play.example:25570", look))
        for (a in listOf("127.0.0.1", "[::1]", "fe80::1")) assertEquals(25565, SrvResolver.resolve(a, look).connectPort)
        // Only the one bare domain was looked up, with the _minecraft._tcp prefix; IP literals and
        // the host with a port never reached the lookup.
        assertEquals(listOf("_minecraft._tcp.play.example"), asked)
        // A throwing lookup falls back to the typed host and the default port.
        assertEquals(ServerEndpoint("x.example", 25565, "x.example", 25565), SrvResolver.resolve("x.example") { error("dns down") })
    }
}
