package com.talsanix.core.auth

/**
 * An access token and the refresh token that goes with it.
 */
data class MsTokens(
    val accessToken: String,
    val refreshToken: String,
)
