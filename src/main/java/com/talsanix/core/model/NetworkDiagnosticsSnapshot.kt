package com.talsanix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NetworkDiagnosticsSnapshot(
    val timestamp: String,
    val pingMs: Int,
    val jitterMs: Int,
    val packetLossPct: Double,
    val serverTpsEstimate: Double? = null,
    val recommendation: String? = null
) {
    // Throws IllegalArgumentException when a measured value is out of its plausible range.
    fun validate() {
        require(pingMs >= 0)
        require(jitterMs >= 0)
        require(packetLossPct in 0.0..100.0)
        // A null estimate is accepted; a present one must lie between 0 and 20 inclusive.
        require(serverTpsEstimate == null || serverTpsEstimate in 0.0..20.0)
    }
}
