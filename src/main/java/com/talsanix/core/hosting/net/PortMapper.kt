package com.talsanix.core.hosting.net

/**
 * Opens a port through the user's router so that a server running on the
 * local network can be reached from outside it.
 *
 * UPnP is tried first and NAT-PMP as the fallback. The first mechanism that
 * succeeds wins; if both fail the result lists each one that was tried and
 * why it failed.
 */
class PortMapper(
    private val upnp: Upnp = Upnp(),
    private val natPmpFor: (gateway: String) -> NatPmp = { NatPmp(it) },
    /** Overridable so a test can pin the "gateway" instead of finding a real one. */
    private val gateway: () -> String? = LocalNetwork::gateway,
) {
    /**
     * Ask the router to forward [port] to [lanIp]. Over UPnP the mapping is
     * tried without a time limit first and falls back to an hour-long lease;
     * NAT-PMP always asks for the hour-long lease. [OpenMapping] carries how
     * to renew and remove it.
     */
    fun open(port: Int, lanIp: String): Result<OpenMapping> {
        val tried = mutableListOf<String>()
        // UPnP goes first, and NAT-PMP runs only when UPnP returned null. On failure, tried holds
        // both messages in that order.
        tryUpnp(port, lanIp, tried)?.let { return Result.success(it) }
        tryNatPmp(port, tried)?.let { return Result.success(it) }
        return Result.failure(MappingException(MappingFailure(tried)))
    }

    private fun tryUpnp(port: Int, lanIp: String, tried: MutableList<String>): OpenMapping? = runCatching {
        val device = upnp.discover()
            ?: error("No router answered UPnP (it may be turned off in the router's settings)")
        // Permanent first; if the router refuses that, fall back to a timed lease.
        val lease = runCatching {
            upnp.addMapping(device, port, lanIp, leaseSeconds = 0)
            // Lease 0 is kept so renewAction asks for the permanent mapping again, not a timed one.
            0
        }.getOrElse {
            // If this timed attempt also throws, only its message is recorded. The first refusal's
            // message is lost.
            upnp.addMapping(device, port, lanIp, TIMED_LEASE_S)
            TIMED_LEASE_S
        }
        OpenMapping(
            method = "UPnP",
            port = port,
            externalIp = runCatching { upnp.externalIp(device) }.getOrNull(),
            leaseSeconds = lease,
            renewAction = { upnp.addMapping(device, port, lanIp, lease) },
            closeAction = { upnp.deleteMapping(device, port) },
        )
    }.onFailure { tried += "UPnP: ${it.message}" }.getOrNull()

    private fun tryNatPmp(port: Int, tried: MutableList<String>): OpenMapping? = runCatching {
        val router = gateway() ?: error("Couldn't find the router's address")
        val pmp = natPmpFor(router)
        // ttl keeps the lifetime the router reports for the mapping, while renewAction always asks for
        // an hour again.
        val ttl = pmp.map(port, lifetimeSeconds = TIMED_LEASE_S)
        OpenMapping(
            method = "NAT-PMP",
            port = port,
            externalIp = runCatching { pmp.externalIp() }.getOrNull(),
            leaseSeconds = ttl,
            renewAction = { pmp.map(port, TIMED_LEASE_S) },
            closeAction = { pmp.map(port, lifetimeSeconds = 0) },
        )
    }.onFailure { tried += "NAT-PMP: ${it.message}" }.getOrNull()

    companion object {
        /** Lease length in seconds for timed mappings: one hour. */
        const val TIMED_LEASE_S = 3_600
    }
}
