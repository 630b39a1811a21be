package com.talsanix.core.hosting.net

/** What the network layer thinks of this host's reachability. */
data class NetworkVerdict(
    val lanAddress: String?,
    val publicAddress: String?,
    val behindCarrierNat: Boolean,
    val doubleNat: Boolean,
    val advice: String,
)
