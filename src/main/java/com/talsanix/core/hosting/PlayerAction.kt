package com.talsanix.core.hosting

/** A low-level whitelist / op / ban action for the running server. */
enum class PlayerAction { WHITELIST_ADD, WHITELIST_REMOVE, OP, DEOP, KICK, BAN, PARDON }
