/*
 * Classifies dotted-quad IPv4 strings by private or carrier-grade NAT range. Both checks share one
 * parser, and any malformed input makes them answer false.
 */
package com.talsanix.core.hosting.net

/** Pure IPv4 classification helpers. */
object AddressKind {

    /** RFC 1918 private address (10/8, 172.16/12, 192.168/16). */
    fun isPrivate(ip: String): Boolean {
        val o = octets(ip) ?: return false
        return o[0] == 10 ||
            (o[0] == 172 && o[1] in 16..31) ||
            (o[0] == 192 && o[1] == 168)
    }

    /** RFC 6598 carrier-grade NAT (100.64/10). */
    fun isCarrierGradeNat(ip: String): Boolean {
        val o = octets(ip) ?: return false
        return o[0] == 100 && o[1] in 64..127
    }

    private fun octets(ip: String): List<Int>? {
        val parts = ip.split('.').takeIf { it.size == 4 }
            ?: return null
        return parts.map { it.toIntOrNull() ?: return null }
            .takeIf { o -> o.all { it in 0..255 } }
    }
}
