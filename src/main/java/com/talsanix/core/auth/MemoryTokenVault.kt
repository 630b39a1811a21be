/*
 * Keeps account tokens in a map that lives only in memory.
 */
package com.talsanix.core.auth

/** In-memory [TokenVault]. */
class MemoryTokenVault : TokenVault {
    /**
     * Every access locks this map; a write replaces any earlier token.
     */
    private val tokens = mutableMapOf<String, String>()
    override fun read(accountId: String) = synchronized(tokens) { tokens[accountId] }
    override fun write(accountId: String, token: String) { synchronized(tokens) { tokens[accountId] = token } }
    override fun remove(accountId: String) { synchronized(tokens) { tokens.remove(accountId) } }
}
