/*
 * Turns the diagnosed addresses and reachability result into a NetworkVerdict. verdict first
 * derives two flags, carrier-grade NAT and double NAT, from the router's reported WAN address and
 * the observed public address. advice then chooses exactly one message in a fixed priority order.
 * manualGuide is public so callers can show the port-forwarding steps directly.
 */
package com.talsanix.core.hosting.net

/**
 * Turns what the engine found out about the path into sentences a non-expert
 * can act on. Pure string work.
 */
object NetworkAdvice {

    /**
     * Builds the verdict. [providerNat], when true, marks the home as behind
     * carrier-grade NAT; null when it is not known.
     */
    fun verdict(
        port: Int,
        lanIp: String?,
        routerExternalIp: String?,
        publicIp: String?,
        reachability: Reachability,
        providerNat: Boolean? = null,
    ): NetworkVerdict {
        // A known providerNat of true decides it; otherwise, including when it is null, the
        // router's own WAN address is tested.
        val carrierGradeNat = providerNat == true ||
            (routerExternalIp != null && AddressKind.isCarrierGradeNat(routerExternalIp))
        val doubleNat = !carrierGradeNat && routerExternalIp != null &&
            (AddressKind.isPrivate(routerExternalIp) ||
                (publicIp != null && publicIp != routerExternalIp))
        return NetworkVerdict(
            lanAddress = lanIp,
            publicAddress = publicIp,
            behindCarrierNat = carrierGradeNat,
            doubleNat = doubleNat,
            advice = advice(port, lanIp, publicIp, reachability, carrierGradeNat, doubleNat),
        )
    }

    /**
     * Order matters: a REACHABLE result wins even when a NAT flag is set. The manual guide is
     * offered only when neither NAT case applies. Any other Reachability value falls through to
     * the LAN-only message.
     */
    private fun advice(
        port: Int,
        lanIp: String?,
        publicIp: String?,
        reachability: Reachability,
        carrierGradeNat: Boolean,
        doubleNat: Boolean,
    ): String = when {
        reachability == Reachability.REACHABLE ->
            "Friends can join at ${publicIp ?: "your public address"}:$port."

        carrierGradeNat ->
            "Your internet provider shares one public address between many homes " +
                "(carrier-grade NAT), so no router setting can open a port. Friends on your Wi-Fi " +
                "can still join at ${lanIp ?: "this PC"}:$port. For friends elsewhere, ask your " +
                "provider for a public IPv4 address, or use a VPN-style network such as " +
                "Tailscale or ZeroTier."

        doubleNat ->
            "There are two routers in a row (for example a provider modem plus your own " +
                "router). Forward port $port on both, or put the first one in bridge mode."

        reachability == Reachability.UNREACHABLE ->
            manualGuide(port, lanIp)

        else ->
            "Friends on your Wi-Fi can join at ${lanIp ?: "this PC"}:$port. The " +
                "internet check hasn't run yet."
    }

    /** What the UI shows for a manual step we cannot perform for the user. */
    fun manualGuide(port: Int, lanIp: String?): String =
        "Friends outside your home can't reach the server yet. Open your router's settings page " +
            "(often http://192.168.1.1 or http://192.168.0.1), find Port Forwarding (sometimes " +
            "called Virtual Server or NAT), and add a rule: TCP port $port to " +
            "${lanIp ?: "this PC's address"}, port $port. If Windows asks whether Java may use " +
            "the network, allow it on private networks. Then run the check again."
}
