/*
 * Lists the states a HostSession can hold and marks which of them count as active.
 */
package com.talsanix.core.hosting

import kotlinx.serialization.Serializable

@Serializable
enum class HostState {
    PREPARED,
    RUNNING,
    STOPPED_CLEAN,
    STOPPED_UNCLEAN,
    MOVING_ORIGINAL,
    MOVING_HOSTED,
    COMMITTED,
    SAVED_AS_COPY,
    DISCARDED,
    ;

    /**
     * False only for COMMITTED, SAVED_AS_COPY and DISCARDED, and a new set is built on every read.
     */
    val active get() = this in setOf(PREPARED, RUNNING, STOPPED_CLEAN, STOPPED_UNCLEAN, MOVING_ORIGINAL, MOVING_HOSTED)
}
