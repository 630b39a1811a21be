/*
 * Checks that MemoryTokenVault keeps one token per account. A later write replaces the earlier
 * one, and removing one account leaves the others.
 */
package com.talsanix.core.auth

import kotlin.test.*

class MemoryTokenVaultTest {
    @Test
    fun `tokens are kept per account until removed`() {
        val v: TokenVault = MemoryTokenVault()
        v.write("a", "t1"); v.write("b", "t2"); v.write("a", "t3")
        assertEquals("t3" to "t2", v.read("a") to v.read("b"))
        v.remove("a")
        assertNull(v.read("a")); assertEquals("t2", v.read("b"))
    }
}
