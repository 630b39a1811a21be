package com.talsanix.core.auth

/** A finished sign-in: the profile, the game session and the refresh token. */
data class SignInResult(val profile: McProfile, val session: GameSession, val refreshToken: String)
