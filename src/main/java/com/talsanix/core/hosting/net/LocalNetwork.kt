package com.talsanix.core.hosting.net

import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit

/**
 * Discovers the machine's own LAN address and default gateway.
 */
object LocalNetwork {

    private const val ROUTE_PROBE = "1.1.1.1" // never contacted: UDP is not sent
    private const val ROUTE_PROBE_PORT = 53
    private const val ROUTE_TIMEOUT_S = 5L

    /**
     * The address other machines on the local network reach this one at.
     * Uses the OS routing table: open a UDP socket toward an external address
     * (no packet is actually sent by a UDP `connect`) and read back which local
     * address was selected as the source. Falls back to the first site-local
     * IPv4 address of an active interface.
     */
    fun lanAddress(): String? =
        runCatching {
            // With no route the connect fails or leaves a wildcard address, and either case falls
            // back to the interface scan.
            DatagramSocket().use { s ->
                s.connect(InetSocketAddress(InetAddress.getByName(ROUTE_PROBE), ROUTE_PROBE_PORT))
                (s.localAddress as? Inet4Address)
                    ?.takeIf { !it.isAnyLocalAddress && !it.isLoopbackAddress }
                    ?.hostAddress
            }
        }.getOrNull() ?: firstPrivateAddress()

    /** Best-effort default gateway via `route print` (Windows). */
    fun gateway(): String? = runCatching {
        // Merging stderr into stdout means the single read drains both pipes.
        val p = ProcessBuilder("route", "print", "-4", "0.0.0.0")
            .redirectErrorStream(true)
            .start()
        // Drain the pipe before waiting or the process can block on a full buffer.
        val output = p.inputStream.bufferedReader().readText()
        // The return value is ignored. Output was already fully read, so parsing proceeds even if
        // the process has not exited.
        p.waitFor(ROUTE_TIMEOUT_S, TimeUnit.SECONDS)
        parseGateway(output)
    }.getOrNull()

    /** Gateway of the 0.0.0.0/0 default route in a `route print -4` dump. */
    fun parseGateway(routePrint: String): String? =
        Regex("""(?m)^\s*0\.0\.0\.0\s+0\.0\.0\.0\s+(\d{1,3}(?:\.\d{1,3}){3})\s+\d""")
            .find(routePrint)?.groupValues?.get(1)

    /**
     * Picks the first 10/8, 172.16/12 or 192.168/16 address in interface enumeration order.
     */
    private fun firstPrivateAddress(): String? =
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { it.isSiteLocalAddress }
            ?.hostAddress
}
