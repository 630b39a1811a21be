package com.talsanix.core.hosting.manager

/** Files the manager uses in the hosting session folder. */
object ManagerFiles {
    /** Handshake with the manager's pid, port and token. */
    const val INFO = "manager.json"

    /** Record of the last run. */
    const val LAST_RUN = "last-run.json"

    /** Manager log. */
    const val LOG = "manager.log"

    /** Manager arguments in file form. */
    const val ARGS = "manager.args"
}
