package com.talsanix.core.service

import com.talsanix.core.launch.LaunchCredentials
import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.model.LocalAccount
import java.nio.file.Path

/** Everything needed to launch a packaged profile with one click. */
data class PlayRequest(
    val profile: LaunchProfile,
    val account: LocalAccount,
    val manifestUrl: String,
    /** Ignore the installed version and re-download every file. */
    val repair: Boolean = false,
    /** Optional file to capture the game's output to. */
    val gameOutputFile: Path? = null,
    /** Quick Play: auto-join this server on launch. */
    val joinServer: String? = null,
    /** Quick Play: auto-load this single-player world. */
    val joinWorld: String? = null,
    /** Sign-in to inject into the game, if any. */
    val credentials: LaunchCredentials? = null,
    /** Drop the client mod into the instance. */
    val withClientMod: Boolean = true,
    /** Add the client mod to the pack's mods. */
    val addClientModToPack: Boolean = false,
)
