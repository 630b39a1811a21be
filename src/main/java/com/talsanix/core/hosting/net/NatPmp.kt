package com.talsanix.core.hosting.net

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.ByteBuffer

/**
 * Tells your own router to open a port, per RFC 6886.
 *
 * NAT-PMP is the simpler sibling of UPnP: one small UDP packet to the gateway
 * on port 5351 instead of an SSDP multicast plus an XML service description.
 *
 * It can only say "granted on your router". Whether the port is open from the
 * internet is the reachability test's business.
 */
class NatPmp(private val gateway: String) {

    /** The WAN address the router reports, or null if it stays silent. */
    @Throws(UnknownHostException::class)
    fun externalIp(): String? {
        val reply = request(byteArrayOf(0, 0), expect = RESPONSE_EXTERNAL) ?: return null
        // Offset 2 holds the result code. A non-zero code throws IllegalStateException instead of
        // returning null.
        check(reply.getShort(2).toInt() == 0) { "NAT-PMP error ${reply.getShort(2)}" }
        return ByteArray(IPV4_BYTES) { reply.get(EXTERNAL_IP_OFFSET + it) }
            .let { InetAddress.getByAddress(it).hostAddress }
    }

    /**
     * Asks for a TCP mapping of [port] and returns the lifetime the router
     * granted, which it is free to shorten. Any failure throws.
     */
    fun map(port: Int, lifetimeSeconds: Int): Int {
        // The request is 12 bytes: version 0, the opcode, two reserved bytes, the internal port,
        // the suggested external port, then the lifetime. Ports above 32767 wrap to a negative
        // Short but keep the same 16 bits on the wire.
        val request = ByteBuffer.allocate(MAP_REQUEST_SIZE)
            .put(0).put(OP_MAP_TCP).putShort(0)
            .putShort(port.toShort()).putShort(port.toShort())
            .putInt(lifetimeSeconds)
            .array()
        val reply = request(request, expect = RESPONSE_MAP)
            ?: throw IOException("The router doesn't answer NAT-PMP")
        val code = reply.getShort(2).toInt()
        if (code != 0) throw IOException("The router refused the NAT-PMP mapping (code $code)")
        return reply.getInt(MAP_LIFETIME_OFFSET)
    }

    /** Sends with doubling timeouts and skips stray packets. */
    private fun request(payload: ByteArray, expect: Int): ByteBuffer? =
        DatagramSocket().use { socket ->
            var wait = FIRST_WAIT_MS
            // Waits go 250, 500, 1000 and 2000 ms, 3.75 s in all. A stray datagram uses up an
            // attempt and causes a resend, but the wait does not double.
            repeat(ATTEMPTS) {
                socket.soTimeout = wait
                // The request is resent on every attempt. A gateway name that cannot be resolved
                // throws UnknownHostException out of here.
                socket.send(
                    DatagramPacket(payload, payload.size, InetAddress.getByName(gateway), PORT)
                )
                try {
                    val buffer = ByteArray(RESPONSE_MAX)
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    val response = ByteBuffer.wrap(buffer, 0, packet.length)
                    // Ignore datagrams that are not the reply we asked for.
                    if (packet.length >= MIN_RESPONSE && (response.get(1).toInt() and BYTE) == expect) {
                        // Returning here leaves both repeat and use, so the socket is closed on
                        // success as well.
                        return response
                    }
                } catch (e: SocketTimeoutException) {
                    wait *= 2
                }
            }
            null
        }

    private companion object {
        const val PORT = 5351

        /**
         * Each reply carries the request opcode plus 128.
         */
        const val RESPONSE_EXTERNAL = 128
        const val RESPONSE_MAP = 130

        const val OP_MAP_TCP: Byte = 2

        const val MAP_REQUEST_SIZE = 12
        const val MIN_RESPONSE = 12
        const val RESPONSE_MAX = 16

        const val EXTERNAL_IP_OFFSET = 8
        const val MAP_LIFETIME_OFFSET = 12
        const val IPV4_BYTES = 4
        const val BYTE = 0xFF

        /** Doubling waits: four tries, 3.75 seconds in total. */
        const val FIRST_WAIT_MS = 250
        const val ATTEMPTS = 4
    }
}
