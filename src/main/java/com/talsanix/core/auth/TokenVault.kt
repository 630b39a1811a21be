package com.talsanix.core.auth

/**
 * Where account tokens are kept between launches.
 */
interface TokenVault {
    /**
     * Null means no token is held for this account.
     */
    fun read(accountId: String): String?
    fun write(accountId: String, token: String)
    fun remove(accountId: String)
}
