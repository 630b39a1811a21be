/*
 * Runs PortMapper against routers built on loopback. udpPeer answers datagrams on a port. router
 * serves an SSDP reply pointing at an HttpServer, which hands out a description and logs every
 * SOAP action with its values into soap. A peer on 5351 plays NAT-PMP. The tests check the order
 * of requests through open, renew and close, UPnP's fallback to a timed lease, NAT-PMP when UPnP
 * stays silent, the combined failure, and the parsing of SSDP replies and descriptions. closers
 * shuts every socket and server after each test.
 */
package com.talsanix.core.hosting.net

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

private const val WANIP = "urn:schemas-upnp-org:service:WANIPConnection:1"

class PortMapperTest {
    private val lo = InetAddress.getByName("127.0.0.1")
    /**
     * Written from HttpServer handler threads while the test thread reads it.
     */
    private val soap = CopyOnWriteArrayList<String>()
    private val closers = mutableListOf<AutoCloseable>()

    @AfterTest fun stop() = closers.forEach { it.close() }

    /** A UDP peer on 127.0.0.1:[port] that answers each datagram with [reply], or stays silent on null. */
    private fun udpPeer(port: Int, reply: (ByteBuffer) -> ByteArray?) = DatagramSocket(InetSocketAddress(lo, port)).also { s ->
        closers += s
        // A daemon thread; runCatching ends the loop quietly once closing the socket makes receive
        // throw.
        thread(isDaemon = true) {
            runCatching {
                while (true) {
                    val p = DatagramPacket(ByteArray(2048), 2048).also(s::receive)
                    // Each datagram is answered to its sender, and a null reply leaves it
                    // unanswered.
                    reply(ByteBuffer.wrap(p.data, 0, p.length))?.let { s.send(DatagramPacket(it, it.size, p.socketAddress)) }
                }
            }
        }
    }

    private fun HttpExchange.send(code: Int, text: String) =
        text.toByteArray().let { sendResponseHeaders(code, it.size.toLong()); responseBody.use { o -> o.write(it) } }

    /** A router on loopback: SSDP answered with a LOCATION, its description and SOAP control over HTTP. */
    private fun router(refuse: (action: String, body: String) -> Boolean = { _, _ -> false }): Upnp {
        val http = HttpServer.create(InetSocketAddress(lo, 0), 0).also { closers += AutoCloseable { it.stop(0) } }
        http.createContext("/desc.xml") {
            it.send(200, "<root><service><serviceType>$WANIP</serviceType><controlURL>/ctl</controlURL></service></root>")
        }
        http.createContext("/ctl") { ex ->
            val action = ex.requestHeaders.getFirst("SOAPAction").trim('"').removePrefix("$WANIP#")
            val body = ex.requestBody.readBytes().decodeToString()
            soap += (listOf(action) + Regex("<New(?:ExternalPort|InternalPort|InternalClient|LeaseDuration)>([^<]*)")
                .findAll(body).map { it.groupValues[1] }).joinToString(" ")
            // Refused actions, and bodies that don't declare the WANIP namespace as u, get a 500
            // with an errorDescription. Every accepted action gets the same external-address
            // reply.
            if (refuse(action, body) || "xmlns:u=\"$WANIP\"" !in body) ex.send(500, "<errorDescription>No $action</errorDescription>")
            else ex.send(200, "<NewExternalIPAddress>198.51.100.7</NewExternalIPAddress>")
        }
        http.start()
        val reply = "HTTP/1.1 200 OK\r\nLocation: http://127.0.0.1:${http.address.port}/desc.xml\r\n\r\n".toByteArray()
        return Upnp(1000, "127.0.0.1", udpPeer(0) { reply }.localPort)
    }

    @Test
    fun `UPnP maps the port permanently, renews and closes it`() {
        val m = PortMapper(router(), gateway = { null }).open(25565, "127.0.0.1").getOrThrow()
        // A lease of 0 is the permanent mapping, and the external address comes from
        // GetExternalIPAddress.
        assertEquals(listOf("UPnP", 25565, 0, "198.51.100.7"), listOf(m.method, m.port, m.leaseSeconds, m.externalIp))
        m.renew()
        assertTrue(m.close().isSuccess)
        val add = "AddPortMapping 25565 25565 127.0.0.1 0"
        // renew repeats the same AddPortMapping, and close deletes the mapping by external port.
        assertEquals(listOf(add, "GetExternalIPAddress", add, "DeletePortMapping 25565"), soap)
    }

    @Test
    fun `a refused permanent mapping falls back to the timed lease, and a refused close is reported`() {
        val m = PortMapper(router { a, b -> a == "DeletePortMapping" || "<NewLeaseDuration>0<" in b }, gateway = { null })
            .open(25565, "127.0.0.1").getOrThrow()
        // The refused lease of 0 is retried with 3600 seconds, which renew then reuses.
        assertEquals(3600, m.leaseSeconds)
        m.renew()
        // A refused close comes back as a failed Result carrying the router's errorDescription,
        // not as a throw.
        assertEquals("The router refused DeletePortMapping (No DeletePortMapping)", m.close().exceptionOrNull()?.message)
        val add = "AddPortMapping 25565 25565 127.0.0.1"
        assertEquals(listOf("$add 0", "$add 3600", "GetExternalIPAddress", "$add 3600", "DeletePortMapping 25565"), soap)
    }

    @Test
    fun `without UPnP NAT-PMP maps the port, and when both fail each reason is listed in order`() {
        val code = AtomicInteger()
        val pmp = CopyOnWriteArrayList<String>()
        udpPeer(5351) { q ->
            if (q.get(1).toInt() == 0) {
                // Address request: a 12-byte answer with result 0, whose last four bytes are the
                // address reported as externalIp.
                ByteBuffer.allocate(12).put(0).put(128.toByte()).putShort(0).putInt(0).put(byteArrayOf(-58, 51, 100, 7)).array()
            } else {
                // Mapping request: logs the opcode, both port fields and the requested lifetime.
                pmp += "${q.get(1)} ${q.getShort(4).toInt() and 0xFFFF} ${q.getShort(6).toInt() and 0xFFFF} ${q.getInt(8)}"
                // The answer echoes both ports, carries the result held in code and grants half
                // the lifetime, so asking for 3600 gives a leaseSeconds of 1800.
                ByteBuffer.allocate(16).put(0).put(130.toByte()).putShort(code.get().toShort()).putInt(0)
                    .putInt(q.getInt(4)).putInt(q.getInt(8) / 2).array()
            }
        }
        // This UPnP peer never answers, so discovery fails and NAT-PMP is tried at the gateway.
        val mapper = PortMapper(Upnp(200, "127.0.0.1", udpPeer(0) { null }.localPort), gateway = { "127.0.0.1" })
        val m = mapper.open(50000, "127.0.0.1").getOrThrow()
        assertEquals(listOf("NAT-PMP", 1800, "198.51.100.7"), listOf(m.method, m.leaseSeconds, m.externalIp))
        m.renew()
        assertTrue(m.close().isSuccess)
        // renew asks for 3600 again, and close sends a lifetime of 0.
        assertEquals(listOf("2 50000 50000 3600", "2 50000 50000 3600", "2 50000 50000 0"), pmp)

        code.set(3)
        val e = assertFailsWith<MappingException> { mapper.open(50000, "127.0.0.1").getOrThrow() }
        assertEquals(
            listOf(
                "UPnP: No router answered UPnP (it may be turned off in the router's settings)",
                "NAT-PMP: The router refused the NAT-PMP mapping (code 3)",
            ),
            e.failure.reasons,
        )
        // Each method's reason is kept in order, and the message joins them with semicolons.
        assertEquals(e.failure.reasons.joinToString("; "), e.message)
    }

    @Test
    fun `the location and the WAN service are read out of the SSDP reply and the description`() {
        // The Location header is matched regardless of case and trimmed; X-Location doesn't count.
        assertEquals("http://r:5000/d.xml", Upnp.locationOf("HTTP/1.1 200 OK\r\nST: x\r\nlocation:  http://r:5000/d.xml\r\n"))
        assertNull(Upnp.locationOf("HTTP/1.1 200 OK\r\nST: x\r\nX-Location: http://r/\r\n"))
        fun svc(type: String, url: String) =
            "<service><serviceType>urn:schemas-upnp-org:service:$type</serviceType><controlURL>$url</controlURL></service>"
        val loc = "http://r:5000/desc/root.xml"
        val ppp = svc("WANPPPConnection:1", "ppp")
        // WANIPConnection is chosen over an earlier WANPPPConnection. Relative controlURLs resolve
        // against the description's URL unless URLBase supplies a base.
        assertEquals(
            UpnpGateway("http://r:5000/ip", "urn:schemas-upnp-org:service:WANIPConnection:2"),
            Upnp.parseDescription(loc, svc("Layer3Forwarding:1", "/l3") + ppp + svc("WANIPConnection:2", "/ip")),
        )
        assertEquals("http://r:5000/desc/ppp", Upnp.parseDescription(loc, ppp)?.controlUrl)
        assertEquals("http://b:1/x/ppp", Upnp.parseDescription(loc, "<URLBase> http://b:1/x/ </URLBase>$ppp")?.controlUrl)
        // A WANIPConnection entry under another urn and without a controlURL, placed beside
        // Layer3Forwarding, gives no gateway.
        assertNull(Upnp.parseDescription(loc, svc("Layer3Forwarding:1", "/l3") + "<service><serviceType>urn:x:WANIPConnection:1</serviceType></service>"))
    }
}
