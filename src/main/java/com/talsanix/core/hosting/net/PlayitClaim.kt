/*
 * Lists the four states a claim can report: two waiting states and two outcomes.
 */
package com.talsanix.core.hosting.net

enum class PlayitClaim {
    WAITING_FOR_VISIT,
    WAITING_FOR_APPROVAL,
    APPROVED,
    REJECTED,
}
