package com.talsanix.core.hosting.net

/** A VPN adapter found on this PC: the VPN's [name] and the adapter's IPv4 [address]. */
data class VpnAddress(val name: String, val address: String)
