package com.talsanix.core.hosting.net

import com.talsanix.core.auth.AuthHttp
import kotlinx.serialization.json.Json

/**
 * Asks the `minecraft-reachability` edge function whether a port answers
 * from outside the network.
 *
 * Never throws: every failure presents as "not verified", because that is
 * the honest reading of a check that couldn't run.
 */
class ReachabilityCheck(
    private val http: AuthHttp,
    private val supabaseUrl: String,
    private val publishableKey: String,
) {
    /**
     * Unknown fields in the function's answer are ignored rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** @return the verdict for the UI, plus the result: the function's answer,
     *  or one carrying the error message when the check failed, or null when
     *  there is no backend configured. */
    fun check(port: Int): Pair<Reachability, ReachabilityResult?> {
        // A blank URL means no backend, so no request is made and the result is null.
        if (supabaseUrl.isBlank()) return Reachability.NOT_CHECKED to null
        // Any failure here (network, non-OK status, bad JSON) ends as NOT_CHECKED, with its
        // message in the result's error.
        return runCatching {
            // trimEnd avoids a double slash when the base URL ends in '/'.
            val url = "${supabaseUrl.trimEnd('/')}/functions/v1/$FUNCTION?port=$port"
            val resp = http.getWithHeaders(
                url,
                // The publishable key goes both as the apikey header and as
                // the bearer token.
                mapOf(
                    "apikey" to publishableKey,
                    "Authorization" to "Bearer $publishableKey",
                ),
            )
            if (!resp.ok) error("The check answered HTTP ${resp.code}")
            json.decodeFromString(ReachabilityResult.serializer(), resp.body)
        }.mapCatching { result ->
            val verdict = when {
                // A reachable answer wins even when ip or port is missing.
                result.reachable -> Reachability.REACHABLE
                // Without both an IP and a port in the answer the check didn't
                // get far enough to say no.
                result.ip == null || result.port == null -> Reachability.NOT_CHECKED
                else -> Reachability.UNREACHABLE
            }
            verdict to result
        }.getOrElse { Reachability.NOT_CHECKED to ReachabilityResult(error = it.message) }
    }

    companion object {
        const val FUNCTION = "minecraft-reachability"
    }
}
