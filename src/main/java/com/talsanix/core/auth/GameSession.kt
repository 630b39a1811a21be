package com.talsanix.core.auth

/**
 * The Minecraft access token and its absolute expiry time in epoch milliseconds.
 */
data class GameSession(val accessToken: String, val expiresAtMillis: Long)
