package com.talsanix.core.hosting.net

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * Shells out to Windows' own diagnostics — `tracert`, `netsh`, `Get-NetConnectionProfile` —
 * and parses what they print.
 *
 * **Spawning rules** (see [run]): stdin is closed and output is read to the end
 * *before* the parser runs.
 *
 * Entry point is [diagnose], which runs the probes one after another; the pure helpers
 * ([parseHops], [stableIpv6]) work on captured console output.
 */
object NetworkProbe {
    private const val TRACE_TARGET = "1.1.1.1"
    private const val PROFILE_QUERY =
        "(Get-NetConnectionProfile | Where-Object IPv4Connectivity -eq 'Internet' | Select-Object -First 1).NetworkCategory"
    private const val TRACE_TIMEOUT_S = 15L
    private const val CMD_TIMEOUT_S = 10L

    /**
     * Matches a hop number followed by "*" or a time such as "<1 ms" or "12 ms".
     */
    private val HOP_LINE = Regex("^\\s*\\d+\\s+(\\*|<?\\d+\\s*ms)")

    /**
     * First is the substring searched for case-insensitively; second is the label reported.
     */
    private val VPNS = listOf("Tailscale" to "Tailscale", "ZeroTier" to "ZeroTier", "Radmin" to "Radmin VPN", "Hamachi" to "Hamachi")

    /**
     * Ask Windows for its own view of the WAN layer. Each probe that fails just leaves its
     * part of the result empty.
     */
    fun diagnose(): NetworkDiagnosis {
        // -d skips name lookup, -h 2 stops after two hops, and -w waits 800 ms per reply. So index
        // 0 is the gateway and index 1 is the hop beyond it.
        val traceHops = runCatching { parseHops(run(listOf("tracert", "-d", "-h", "2", "-w", "800", TRACE_TARGET), TRACE_TIMEOUT_S)) }
            .getOrElse { emptyList() }
        // Null when tracert failed, printed fewer than two hops, or the second hop timed out.
        val beyond = traceHops.getOrNull(1)
        // Whether the hop past the gateway is itself a private or carrier-grade NAT address.
        val beyondIsPrivate = beyond?.let { AddressKind.isPrivate(it) || AddressKind.isCarrierGradeNat(it) }
        // Falls back to the local routing view when the first hop gave no address.
        val gateway = traceHops.getOrNull(0) ?: LocalNetwork.gateway()
        val stableV6 = runCatching { stableIpv6(run(listOf("netsh", "interface", "ipv6", "show", "addresses"), CMD_TIMEOUT_S)) }.getOrNull()
        val vpns = runCatching { vpnAddresses() }.getOrElse { emptyList() }
        // Network category of the profile that has Internet connectivity.
        val profileIsPublic = runCatching {
            val out = run(
                listOf("powershell", "-NoProfile", "-Command", PROFILE_QUERY),
                CMD_TIMEOUT_S,
            )
            // Public is tested first, so output containing both words counts as public. Output
            // with neither gives null.
            when {
                out.contains("Public") -> true
                out.contains("Private") || out.contains("DomainAuthenticated") -> false
                else -> null
            }
        }.getOrNull()

        return NetworkDiagnosis(
            beyondIsPrivate,
            beyond,
            gateway,
            stableV6,
            vpns,
            profileIsPublic,
        )
    }

    /**
     * Pure parser for `tracert -d` output.
     *
     * Returns one IP per hop line (null when the line ends without an address). Column noise
     * ("Tracing route to …", "over a maximum of 30 hops:", the footer) is ignored by the
     * hop-line regex, which itself tolerates the "*   Request timed out." form.
     */
    fun parseHops(output: String): List<String?> {
        return output.lines()
            .filter { HOP_LINE.containsMatchIn(it) }
            .map { Regex("(\\d{1,3}(?:\\.\\d{1,3}){3})\\s*$").find(it.trim())?.groupValues?.get(1) }
    }

    /**
     * Pick the global address Windows itself flags Public + Preferred, out of `netsh`
     * output. Temporary, link-local, ULA and deprecated addresses are skipped.
     *
     * Handles both netsh layouts: the multi-line "Address … Parameters" blocks and the
     * one-line-per-address table ("Public Preferred <life> <life> <addr>").
     */
    fun stableIpv6(netshOutput: String): String? {
        // Table form: parameters then the bare address on one line.
        val tableHit = Regex("(?m)^Public\\s+Preferred\\s+\\S+\\s+\\S+\\s+([0-9a-fA-F:]+)\\s*$")
            .findAll(netshOutput)
            .map { it.groupValues[1] }
            .firstOrNull { isGlobal(it) }
        // Any table-form match wins; block parsing only runs when none is found.
        if (tableHit != null) return tableHit

        // Block form: collect a block's attributes, then judge as one unit.
        return netshOutput
            .split(Regex("(?m)^(?=Address \\S+ Parameters)"))
            .firstNotNullOfOrNull { block ->
                val addr = Regex("^Address\\s+(\\S+)\\s+Parameters").find(block.trim())?.groupValues?.get(1)
                val public = Regex("Address Type\\s*:\\s*Public").containsMatchIn(block)
                val preferred = Regex("DAD State\\s*:\\s*Preferred").containsMatchIn(block)
                addr?.takeIf { public && preferred && isGlobal(it) }
            }
    }

    /**
     * Keeps addresses whose first hex digit is 2 or 3 (2000::/3), so fe80:: and fd00:: addresses
     * are rejected.
     */
    private fun isGlobal(address: String): Boolean = address.startsWith("2") || address.startsWith("3")

    /**
     * Detect VPN/mesh adapters heuristically by matching the interface's display name or
     * name against known vendor names — not perfect (a renamed adapter is missed) but
     * covers the stock installs.
     */
    fun vpnAddresses(): List<VpnAddress> {
        return Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp }
            .mapNotNull { nic ->
                val hit = VPNS.firstOrNull { (needle, _) ->
                    nic.displayName.contains(needle, true) || nic.name.contains(needle, true)
                } ?: return@mapNotNull null
                // A matching adapter without an IPv4 address is dropped.
                val v4 = Collections.list(nic.inetAddresses)
                    .filterIsInstance<Inet4Address>()
                    .firstOrNull()?.hostAddress ?: return@mapNotNull null
                VpnAddress(hit.second, v4)
            }
    }

    /**
     * Stdout and stderr are merged so one stream has to be drained. Stdin is closed so a child
     * that prompts gets EOF instead of hanging.
     */
    private fun run(command: List<String>, timeoutS: Long): String {
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        process.outputStream.close()
        // readText blocks until the child closes its output, so the timeout only bounds the wait
        // after that. Reading first keeps a full pipe buffer from stalling the child.
        val output = process.inputStream.bufferedReader().readText()
        process.waitFor(timeoutS, TimeUnit.SECONDS)
        return output
    }
}
