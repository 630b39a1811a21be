package com.talsanix.core.hosting

/** The three vanilla player-list files at the server root. */
enum class PlayerList(val file: String) {
    /**
     * PlayerAdmin resolves these names directly against the server directory.
     */
    WHITELIST("whitelist.json"),
    OPERATORS("ops.json"),
    BANNED("banned-players.json"),
}
