/*
 * Compile-time launch constants: target game and launcher versions, the Fabric main class, default
 * version type, and minimum and recommended RAM in megabytes.
 */
package com.talsanix.core.model

object LauncherConstants {
    const val MinecraftVersion = "1.21.11"
    const val LauncherVersion = "0.1.4"
    const val FabricEntrypointMainClass = "net.fabricmc.loader.impl.launch.knot.KnotClient"
    const val DefaultVersionType = "release"
    const val MinimumRamMb = 3072
    const val RecommendedRamMb = 4096
}
