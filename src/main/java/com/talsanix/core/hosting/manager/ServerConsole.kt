package com.talsanix.core.hosting.manager

import com.talsanix.core.hosting.ServerMods

/**
 * A running server's console, reduced to the handful of facts read from the
 * lines the server prints.
 */
class ServerConsole(
    private val capacity: Int = DEFAULT_CAPACITY
) {

    private val lines = ArrayDeque<ConsoleLine>()
    private var next = 0
    /**
     * Keeps join order; a repeated join of the same name is stored once.
     */
    private val online = linkedSetOf<String>()

    var startupPercent: Int? = null
        private set
    var ready: Boolean = false
        private set
    var saved: Boolean = false
        private set
    var portInUse: Boolean = false
        private set
    var failedToStart: Boolean = false
        private set
    var lastLine: String? = null
        private set
    val culprits = linkedSetOf<String>()

    /** Takes one server line and updates the state derived from it. */
    @Synchronized
    fun accept(text: String) {
        lines.addLast(ConsoleLine(next++, text))
        lastLine = text

        // "Preparing spawn area: 42%" sets 42; other lines leave the value as it was.
        SPAWN.find(text)?.let { startupPercent = it.groupValues[1].toIntOrNull() }
        // Trimming runs after the append, so at most capacity lines stay; indices keep rising, so
        // a cursor from nextIndex still works after old lines drop.
        while (lines.size > capacity) lines.removeFirst()

        // Only the first matching check sets its flag for a given line, and these flags are never
        // reset.
        when {
            DONE.containsMatchIn(text) -> ready = true
            text.contains(SAVED) -> saved = true
            text.contains(FAILED_BIND) -> portInUse = true
            text.contains(FAILED_START) -> failedToStart = true
        }

        JOINED.find(text)?.let { online.add(it.groupValues[1]) }
        LEFT.find(text)?.let { online.remove(it.groupValues[1]) }

        // Collect mods that this line names as crash causes.
        culprits.addAll(ServerMods.crashCulprits(text))
    }

    @Synchronized fun players(): List<String> = online.toList()

    /** Lines with an index of at least [since], oldest first. */
    @Synchronized
    fun since(since: Int): List<ConsoleLine> = lines.filter { it.index >= since }

    /** The next index [accept] will assign — the natural cursor for [since]. */
    @Synchronized
    fun nextIndex(): Int = next

    /** Forgets all online players. */
    @Synchronized
    fun clearPlayers() = online.clear()

    companion object {
        const val DEFAULT_CAPACITY = 1000

        private val SPAWN = Regex("""Preparing spawn area: (\d{1,3})%""")
        // Matches lines such as "]: Done (3.21s)!".
        private val DONE = Regex("""]: Done \([0-9.,]+s\)!""")
        private const val SAVED = "All dimensions are saved"
        private const val FAILED_BIND = "FAILED TO BIND TO PORT"
        private const val FAILED_START = "Failed to start the minecraft server"

        private val JOINED = Regex("""]: ([A-Za-z0-9_]{1,16}) joined the game""")
        private val LEFT = Regex("""]: ([A-Za-z0-9_]{1,16}) left the game""")
    }
}
