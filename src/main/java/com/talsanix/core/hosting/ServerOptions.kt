/*
 * Holds the wizard's answers with defaults, and refuses at construction a port outside 1024..65535
 * or a player count outside 1..100, before ServerFiles.writeProperties turns them into keys.
 */
package com.talsanix.core.hosting

/**
 * What the hoster has answered in the setup wizard.
 */
data class ServerOptions(
    val port: Int = DEFAULT_PORT,
    val onlineMode: Boolean = true,
    val whitelist: Boolean = false,
    val maxPlayers: Int = DEFAULT_MAX_PLAYERS,
    /** Escaped and shortened when written to `server.properties`. */
    val motd: String = "A Fireout Client world",
    val pvp: Boolean = true,
    val viewDistance: Int = DEFAULT_VIEW_DISTANCE,
) {
    /**
     * Runs for every instance, copy() included, so bad input throws IllegalArgumentException.
     */
    init {
        require(port in MIN_PORT..MAX_PORT) { "Port must be between $MIN_PORT and $MAX_PORT" }
        require(maxPlayers in 1..MAX_PLAYERS_LIMIT) { "Max players must be between 1 and $MAX_PLAYERS_LIMIT" }
    }

    companion object {
        /**
         * Port 80 fails this bound; the default 25565 passes.
         */
        const val MIN_PORT = 1024
        const val MAX_PORT = 65535
        const val DEFAULT_PORT = 25565
        const val DEFAULT_MAX_PLAYERS = 8
        const val DEFAULT_VIEW_DISTANCE = 10
        const val MAX_PLAYERS_LIMIT = 100
    }
}
