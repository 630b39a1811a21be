package com.talsanix.core.auth

/**
 * A categorized authentication failure. Every variant carries a user-facing [message] that can be
 * shown as status text directly.
 */
sealed class AuthException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The stored Microsoft session is no longer usable; the user has to sign in again. */
    class SignInAgain(cause: Throwable? = null) :
        AuthException("Your Microsoft session expired. Sign in again.", cause)

    /** A signed-in account that doesn't own the game. */
    class NoGame : AuthException("This Microsoft account doesn't own Minecraft: Java Edition.")

    /** Account owns the game but hasn't picked a Minecraft name yet. */
    class NoProfile : AuthException("Set up your Minecraft name at minecraft.net first, then sign in again.")

    /** Microsoft sign-in has no client id configured in this build. */
    class NotConfigured : AuthException("Microsoft sign-in isn't set up in this build yet.")

    /** The build's Microsoft app isn't yet allowed to use the Minecraft services. */
    class AppNotApproved : AuthException(
        "This build's Microsoft app isn't approved for Minecraft yet. It starts working " +
            "once Microsoft approves it.",
    )

    /**
     * An Xbox Live sign-in refusal. The numeric code picks the message through xboxMessage, and an
     * unlisted code is shown as the raw number.
     */
    class Xbox(val code: Long) : AuthException(xboxMessage(code))

    /** An upstream step answered with an unexpected HTTP status. */
    class Service(step: String, status: Int) :
        AuthException("$step failed (HTTP $status). Try again in a moment.")

    /** The user backed out or the loopback wait gave up. */
    class Cancelled(cause: Throwable? = null) :
        AuthException("Sign-in was cancelled.", cause)

    /**
     * These codes must be Long. For example, 2148916233 is above Int.MAX_VALUE (2147483647), so it
     * would not fit in an Int.
     */
    companion object {
        /** Xbox Live sign-in error codes with a known meaning. */
        const val NO_XBOX_PROFILE = 2148916233L
        const val XBOX_UNAVAILABLE_1 = 2148916235L
        const val XBOX_UNAVAILABLE_2 = 2148916227L
        const val ADULT_VERIFICATION_1 = 2148916236L
        const val ADULT_VERIFICATION_2 = 2148916237L
        const val CHILD_ACCOUNT = 2148916238L

        /** Maps an Xbox Live sign-in error code to a user-facing message; unknown codes are shown raw. */
        fun xboxMessage(code: Long): String = when (code) {
            NO_XBOX_PROFILE ->
                "This Microsoft account has no Xbox profile yet. Create one at xbox.com, then sign in again."
            // Two different codes lead to the same region message. The same holds for the two
            // adult-verification codes below.
            XBOX_UNAVAILABLE_1, XBOX_UNAVAILABLE_2 ->
                "Xbox Live isn't available in this account's country or region."
            ADULT_VERIFICATION_1, ADULT_VERIFICATION_2 ->
                "This account needs adult verification on xbox.com (South Korea)."
            CHILD_ACCOUNT ->
                "This is a child account. An adult needs to add it to a Microsoft family group first."
            else ->
                "Xbox Live refused the sign-in (error $code)."
        }
    }
}
