/*
 * Serializable result of a reachability check; every field has a default, so missing keys decode
 * as null, or false for reachable.
 */
package com.talsanix.core.hosting.net

import kotlinx.serialization.Serializable

@Serializable
data class ReachabilityResult(
    val ip: String? = null,
    val port: Int? = null,
    val reachable: Boolean = false,
    val latencyMs: Long? = null,
    val version: String? = null,
    val error: String? = null,
)
