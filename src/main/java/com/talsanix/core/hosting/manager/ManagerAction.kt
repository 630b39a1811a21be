package com.talsanix.core.hosting.manager

import kotlinx.serialization.Serializable

/**
 * The actions the manager understands, serialized by their names.
 */
@Serializable
enum class ManagerAction {
    /**
     * Renaming any constant changes the name that encoded values must match.
     */
    STATUS,
    CONSOLE,
    COMMAND,
    STOP,
    KILL,
    REMAP,
}
