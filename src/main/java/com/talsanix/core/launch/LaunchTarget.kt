package com.talsanix.core.launch

import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.model.LocalAccount

/**
 * What to launch and how: the installed version, the profile and account playing it, and
 * optional extras for the classpath and for joining a server or world straight away.
 */
data class LaunchTarget(
    val versionId: String,
    val profile: LaunchProfile,
    val account: LocalAccount,
    /** Online session; null plays offline. */
    val credentials: LaunchCredentials? = null,
    /** Java executable used when the profile sets none. */
    val javaPath: String,
    /** Jar put first on the classpath, or null. */
    val leadingJar: String? = null,
    /** Library left off the classpath: its repository path under the libraries folder, or its full path. */
    val skipLibraryPath: String? = null,
    /** Server address (`host[:port]`) to join on start, or null. */
    val joinServer: String? = null,
    /** Singleplayer world folder name to open on start, or null. */
    val joinWorld: String? = null,
    /** File the game's output is written to, or null. */
    val outputFile: String? = null,
)
