package com.talsanix.core.servers

import java.util.Hashtable
import javax.naming.Context
import javax.naming.directory.InitialDirContext

/**
 * Minecraft Java resolves `_minecraft._tcp.<host>` SRV records so a server can live on an arbitrary
 * port behind a plain domain.
 *
 * [dnsLookup] uses the JNDI DNS provider (`javax.naming`). The lookup in [resolve] is wrapped in
 * `runCatching`, so a DNS failure falls back to the plain host and port instead of throwing.
 */
object SrvResolver {

    /** Default Minecraft port when the address omits one and no SRV record applies. */
    const val DEFAULT_PORT = 25565

    private const val SRV_FIELDS = 4
    private const val MAX_PORT = 65535
    private const val DNS_TIMEOUT_MS = 1500
    private const val DNS_RETRIES = 1

    /** Resolve [address] (e.g. `host`, `host:port`) to a concrete endpoint, using SRV if present. */
    fun resolve(
        address: String,
        lookup: (String) -> List<SrvRecord> = ::dnsLookup,
    ): ServerEndpoint {
        val (host, explicitPort) = split(address)
        val port = explicitPort ?: DEFAULT_PORT

        // A bare domain (no explicit port) gets an SRV lookup. IP literals never do.
        val srv = if (explicitPort == null && !isIpLiteral(host)) {
            // Any exception from the lookup, including a DNS timeout, becomes an empty list, so
            // best returns null and the plain host and port are used.
            runCatching { lookup("_minecraft._tcp.$host") }
                .getOrDefault(emptyList())
                .let(::best)
        } else {
            null
        }

        return if (srv == null) {
            ServerEndpoint(host, port, host, port)
        } else {
            // The typed host and default port are passed alongside the SRV target.
            ServerEndpoint(srv.target, srv.port, host, port)
        }
    }

    /** Split `host[:port]`, handling IPv6 `[::1]:25565`. */
    fun split(address: String): Pair<String, Int?> {
        val trimmed = address.trim()
        if (trimmed.startsWith("[")) {
            val host = trimmed.substringAfter('[').substringBefore(']')
            // Without "]:" the port is null, e.g. "[::1]" gives ("::1", null).
            val port = trimmed.substringAfter("]:", "").toIntOrNull()
            return host to port
        }
        val colons = trimmed.count { it == ':' }
        // Exactly one colon means host:port; "host:abc" yields a null port and then gets an SRV
        // lookup like a bare domain.
        return if (colons == 1) {
            trimmed.substringBefore(':') to trimmed.substringAfter(':').toIntOrNull()
        } else {
            // Bare host, or a (ambiguous, un-bracketed) IPv6 with many colons → whole thing is host.
            trimmed to null
        }
    }

    /** Lowest priority first; weight breaks ties (higher weight preferred). */
    fun best(records: List<SrvRecord>): SrvRecord? =
        records.sortedWith(compareBy<SrvRecord> { it.priority }.thenByDescending { it.weight })
            .firstOrNull()

    /** Parse a JNDI SRV string `priority weight port target` (trailing dot stripped). */
    fun parse(record: String): SrvRecord? {
        val parts = record.trim().split(Regex("\\s+"))
        val nums = parts.take(3).mapNotNull { it.toIntOrNull() }
        // The target is the last field; a record is only accepted with exactly 4 fields.
        val target = parts.lastOrNull()?.removeSuffix(".").orEmpty()
        // Exactly four fields, three numeric, and a port in 1..65535; e.g. "10 5 25570
        // mc.example.org." gives SrvRecord(10, 5, 25570, "mc.example.org").
        if (parts.size != SRV_FIELDS || nums.size != 3 || target.isEmpty() || nums[2] !in 1..MAX_PORT) return null
        return SrvRecord(nums[0], nums[1], nums[2], target)
    }

    private fun dnsLookup(name: String): List<SrvRecord> {
        val env = Hashtable<String, String>().apply {
            put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory")
            // Short timeout and one retry limit how long a missing record stalls resolve.
            put("com.sun.jndi.dns.timeout.initial", DNS_TIMEOUT_MS.toString())
            put("com.sun.jndi.dns.timeout.retries", DNS_RETRIES.toString())
        }
        val ctx = InitialDirContext(env)
        try {
            val attr = ctx.getAttributes(name, arrayOf("SRV")).get("SRV") ?: return emptyList()
            // Unparseable entries are dropped without failing the whole lookup.
            return (0 until attr.size()).mapNotNull { parse(attr[it].toString()) }
        } finally {
            // Closed even when getAttributes throws.
            ctx.close()
        }
    }

    private fun isIpLiteral(host: String): Boolean =
        host.contains(':') || host.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$"))
}
