package com.talsanix.core.launch

/**
 * Session credentials handed to the game.
 *
 * Equality compares all fields, but [toString] redacts the [accessToken] so the type is safe to render in
 * logs or test failures.
 */
data class LaunchCredentials(
    val accessToken: String,
    val uuid: String,
    val clientId: String,
    /** Microsoft session XUID; defaults to "0" when none is given. */
    val xuid: String = "0",
) {
    // The access_token is the thing that must never leak; redact it here so the data class stays loggable.
    override fun toString(): String = "LaunchCredentials(uuid=$uuid, token=<redacted>)"
}
