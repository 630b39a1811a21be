package com.talsanix.core.hosting.net

/**
 * What the external-reachability check found, as the UI words it.
 */
enum class Reachability {
    /** The check reached the port from outside. */
    REACHABLE,

    /** The check ran, saw an address and port, and could not get in. */
    UNREACHABLE,

    /** No usable answer: there is no backend, the check failed, or it didn't
     *  get far enough to tell. */
    NOT_CHECKED,
}
