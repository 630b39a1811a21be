/*
 * Tests the reachability check and the advice built on it. check sends one request through
 * FakeHttp and returns the Reachability together with its parsed result. verdict hands that
 * outcome to NetworkAdvice along with the LAN, router and public addresses. The other tests cover
 * the private and carrier-grade address ranges, and the parsers that read hops, a stable IPv6
 * address and the gateway out of tracert, netsh and route print output.
 */
package com.talsanix.core.hosting.net

import com.talsanix.core.auth.HttpResult
import com.talsanix.core.hosting.net.Reachability.NOT_CHECKED
import com.talsanix.core.hosting.net.Reachability.REACHABLE
import com.talsanix.core.hosting.net.Reachability.UNREACHABLE
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NetworkAdviceTest {
    /**
     * Each request is logged as the URL, then the apikey header, then the Authorization header, so
     * one entry shows that the same key went into both headers.
     */
    private val seen = mutableListOf<String>()
    private fun check(code: Int, body: String, url: String = "http://fn/") = ReachabilityCheck(FakeHttp { u, _, h ->
        seen += "$u ${h["apikey"]} ${h["Authorization"]}"
        HttpResult(code, body)
    }, url, "pk").check(25565)

    private fun verdict(router: String?, public: String?, r: Reachability, provider: Boolean? = null) =
        NetworkAdvice.verdict(25565, "192.168.1.20", router, public, r, provider)

    @Test
    fun `the reachability answer turns into advice`() {
        // The unknown extra key is ignored rather than failing the parse.
        val (r, result) = check(200, """{"ip":"203.0.113.9","port":25565,"reachable":true,"latencyMs":40,"extra":1}""")
        assertEquals(listOf("http://fn/functions/v1/minecraft-reachability?port=25565 pk Bearer pk"), seen)
        assertEquals(40L, result?.latencyMs)
        val v = verdict("203.0.113.9", result?.ip, r)
        assertEquals("Friends can join at 203.0.113.9:25565.", v.advice)
        assertEquals(listOf("192.168.1.20", "203.0.113.9"), listOf(v.lanAddress, v.publicAddress))
    }

    @Test
    fun `reachable wins, then carrier-grade NAT, double NAT, the manual guide, and not checked`() {
        // Reachable outranks the NAT diagnosis: the router is carrier-grade, yet friends can still
        // join. The advice says "your public address" because no public address is known.
        verdict("100.64.0.1", null, REACHABLE).let {
            assertTrue(it.behindCarrierNat)
            assertEquals("Friends can join at your public address:25565.", it.advice)
        }
        for (v in listOf(verdict("203.0.113.9", "203.0.113.9", UNREACHABLE, true), verdict("100.127.0.1", "203.0.113.9", UNREACHABLE))) {
            assertEquals(true to false, v.behindCarrierNat to v.doubleNat)
            assertTrue("carrier-grade NAT" in v.advice && "192.168.1.20:25565" in v.advice, v.advice)
        }
        // Double NAT is found for a private router address with no public one, and for a router
        // address that differs from the public one, even before the check has run.
        for (v in listOf(verdict("192.168.0.2", null, UNREACHABLE, false), verdict("203.0.113.9", "198.51.100.1", NOT_CHECKED))) {
            assertEquals(false to true, v.behindCarrierNat to v.doubleNat)
            assertTrue("Forward port 25565 on both" in v.advice, v.advice)
        }
        verdict("203.0.113.9", "203.0.113.9", UNREACHABLE).let {
            assertFalse(it.behindCarrierNat || it.doubleNat)
            assertEquals(NetworkAdvice.manualGuide(25565, "192.168.1.20"), it.advice)
        }
        assertTrue("TCP port 25565 to 192.168.1.20, port 25565" in NetworkAdvice.manualGuide(25565, "192.168.1.20"))
        assertTrue("hasn't run yet" in verdict(null, "203.0.113.9", NOT_CHECKED).advice)
    }

    @Test
    fun `private and carrier-grade ranges end exactly at their borders`() {
        // Filtering keeps list order, so equality proves that exactly these inputs match; neither
        // holds values one step past each border, plus malformed ones.
        val private = listOf("10.0.0.1", "172.16.0.1", "172.31.255.255", "192.168.255.1")
        val cgn = listOf("100.64.0.0", "100.127.255.255")
        val neither = listOf("11.0.0.1", "172.15.0.1", "172.32.0.1", "192.169.0.1", "100.63.0.1", "100.128.0.1",
            "10.0.0", "10.a.0.1", "10.0.0.256", "10.0.0.1.2")
        assertEquals(private, (private + cgn + neither).filter(AddressKind::isPrivate))
        assertEquals(cgn, (private + cgn + neither).filter(AddressKind::isCarrierGradeNat))
    }

    @Test
    fun `tracert, netsh in both layouts and route print are parsed`() {
        val trace = "\r\nTracing route to 1.1.1.1 over a maximum of 3 hops\r\n\r\n" +
            "  1    <1 ms    <1 ms    <1 ms  192.168.1.1\r\n  2     *        *        *     Request timed out.\r\n" +
            "  3    12 ms     9 ms    10 ms  100.72.0.1\r\n\r\nTrace complete.\r\n"
        // A timed-out hop yields null, so the hop numbers stay aligned.
        assertEquals(listOf("192.168.1.1", null, "100.72.0.1"), NetworkProbe.parseHops(trace))

        val table = listOf("Other      Preferred     infinite   infinite ::1", "Public     Deprecated  1h  0s  2001:db8::dead",
            "Temporary  Preferred   6d  23h  2001:db8::1234", "Public     Preferred   6d  23h  fd00::5",
            "Public     Preferred   6d23h59m   23h59m     2001:db8::5", "Other      Preferred   infinite   infinite   fe80::1%11")
        // Loopback, link-local, deprecated, temporary and fd00 rows are skipped, and the address
        // is read from the end of the row, so the row with run-together lifetimes still gives
        // 2001:db8::5.
        assertEquals("2001:db8::5", NetworkProbe.stableIpv6("Addr Type  DAD State   Valid Life Pref. Life Address\r\n" + table.joinToString("\r\n")))
        fun block(a: String, dad: String, type: String) =
            "Address $a Parameters\r\n---------\r\nInterface Luid     : Ethernet\r\nDAD State          : $dad\r\nAddress Type       : $type\r\n\r\n"
        val blocks = block("fe80::1%11", "Preferred", "Other") + block("2001:db8::1234", "Preferred", "Temporary") +
            block("2001:db8::dead", "Deprecated", "Public") + block("fd00::7", "Preferred", "Public")
        assertNull(NetworkProbe.stableIpv6(blocks))
        assertEquals("2001:db8::7", NetworkProbe.stableIpv6(blocks + block("2001:db8::7", "Preferred", "Public")))

        val route = "Network Destination        Netmask          Gateway       Interface  Metric\r\n"
        // Only the default route's gateway column is read, and On-link counts as no gateway.
        assertEquals("192.168.1.1", LocalNetwork.parseGateway(route + "          0.0.0.0          0.0.0.0      192.168.1.1    192.168.1.20     25\r\n"))
        assertNull(LocalNetwork.parseGateway(route + "          0.0.0.0          0.0.0.0         On-link     192.168.1.20    281\r\n"))
    }

    @Test
    fun `the check is unreachable only with an address and port, and any failure is not checked`() {
        // A blank base URL skips the request entirely, which is why seen stays empty.
        assertEquals(NOT_CHECKED to null, check(200, "{}", url = " "))
        assertEquals(listOf(), seen)
        // A base URL without a trailing slash yields the same request URL, and an answer with no
        // reachable field counts as unreachable.
        assertEquals(UNREACHABLE, check(200, """{"ip":"203.0.113.9","port":25565}""", "http://fn").first)
        assertEquals("http://fn/functions/v1/minecraft-reachability?port=25565 pk Bearer pk", seen.last())
        assertEquals(NOT_CHECKED to ReachabilityResult(port = 1), check(200, """{"port":1,"reachable":false}"""))
        assertEquals(NOT_CHECKED, check(200, """{"ip":"203.0.113.9"}""").first)
        // A non-200 status means not checked whatever the body says, and the error names the
        // status.
        assertEquals(NOT_CHECKED to ReachabilityResult(error = "The check answered HTTP 503"), check(503, """{"reachable":true}"""))
        val (r, bad) = check(200, "<html>")
        assertEquals(NOT_CHECKED, r)
        assertTrue(bad?.error.orEmpty().isNotBlank())
    }
}
