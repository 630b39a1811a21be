/*
 * Checks ServerConsole, which takes raw server output through accept and derives start-up percent,
 * readiness, a port failure, saving and the online players, while keeping a bounded buffer whose
 * indices keep counting.
 */
package com.talsanix.core.hosting.manager

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ServerConsoleTest {
    /**
     * Adds the time, thread and level header that server log lines carry.
     */
    private fun ServerConsole.log(vararg texts: String) = texts.forEach { accept("[12:00:00] [Server thread/INFO]: $it") }

    @Test
    fun `the console tells start-up, readiness, a taken port, saving and who is online`() {
        val console = ServerConsole()
        // Steve's second join is not listed twice, and players keep the order of their first join.
        console.log("Preparing spawn area: 42%", "Steve joined the game", "Alex joined the game", "Steve joined the game")
        assertEquals(42, console.startupPercent)
        assertFalse(console.ready || console.saved || console.portInUse)
        assertEquals(listOf("Steve", "Alex"), console.players())

        // A chat line that merely contains joined the game adds no one, and a left line removes
        // the player.
        console.log("Done (3.21s)! For help, type \"help\"", "<Alex> Eve joined the game", "Steve left the game")
        assertTrue(console.ready)
        assertEquals(listOf("Alex"), console.players())

        console.log("**** FAILED TO BIND TO PORT!", "ThreadedAnvilChunkStorage: All dimensions are saved")
        assertTrue(console.portInUse && console.saved)
        // lastLine keeps the whole raw line, header included.
        assertEquals("[12:00:00] [Server thread/INFO]: ThreadedAnvilChunkStorage: All dimensions are saved", console.lastLine)
        console.clearPlayers()
        assertEquals(emptyList(), console.players())
    }

    @Test
    fun `the console keeps its newest lines and the cursor keeps counting past dropped ones`() {
        // Five lines into a capacity of three: indices 0 to 4 are given out but only 2, 3 and 4
        // are kept. since(0) starts at the oldest kept line, and since(5) is empty.
        val console = ServerConsole(capacity = 3)
        repeat(5) { console.accept("line $it") }
        assertEquals(5, console.nextIndex())
        assertEquals(listOf(2, 3, 4), console.since(0).map { it.index })
        assertEquals(listOf("line 4"), console.since(4).map { it.text })
        assertEquals(emptyList(), console.since(5))
    }
}
