package com.talsanix.core.hosting.net

/**
 * What the engine found out about the local network path; every field but
 * [vpns] is independently nullable.
 */
data class NetworkDiagnosis(
    /** Whether this home is behind carrier-grade NAT; null when it could not be told. */
    val providerNat: Boolean?,
    /** The first hop beyond the home router, if known. */
    val firstHopBeyondRouter: String?,
    /** The default gateway, if known. */
    val gateway: String?,
    /** The global IPv6 address of this machine, if any. */
    val ipv6: String?,
    /** VPN-looking adapters with their addresses. */
    val vpns: List<VpnAddress>,
    /** Whether the network is set to the public profile; null when unknown. */
    val publicNetworkProfile: Boolean?,
)
