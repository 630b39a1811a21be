package com.talsanix.core.auth

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * PKCE proof-key material for the authorization-code flow.
 *
 * The challenge is the unpadded URL-safe Base64 of the verifier's SHA-256 digest.
 */
class Pkce private constructor(val verifier: String) {

    /**
     * Worked out once at construction, so the same verifier always gives the same challenge.
     */
    val challenge: String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.UTF_8)))

    companion object {
        private val random = SecureRandom()

        // 48 bytes -> a 64-character verifier, inside the 43..128 range the RFC requires.
        private const val VERIFIER_BYTES = 48

        // Default length for other random tokens.
        private const val STATE_BYTES = 24

        fun create(): Pkce = Pkce(randomToken(VERIFIER_BYTES))

        /** Challenge computed from a verifier we already have. */
        fun of(verifier: String): Pkce = Pkce(verifier)

        // 24 bytes encode to 32 characters, since 24 × 4 / 3 = 32 with no padding.
        fun randomToken(bytes: Int = STATE_BYTES): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))
    }
}
