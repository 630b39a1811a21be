package com.talsanix.core.service

import com.talsanix.core.catalog.VersionCatalog
import com.talsanix.core.vanilla.FabricInstaller
import com.talsanix.core.vanilla.FileFetcher
import com.talsanix.core.vanilla.ForgeInstaller
import com.talsanix.core.vanilla.JavaRuntimeInstaller
import com.talsanix.core.vanilla.OptiFineInstaller
import com.talsanix.core.vanilla.VanillaInstaller

/**
 * The installers, file fetcher and version catalog gathered into one bundle.
 */
data class GameInstallers(
    val vanilla: VanillaInstaller,
    val fabric: FabricInstaller,
    val forge: ForgeInstaller,
    val neoforge: ForgeInstaller,
    val optifine: OptiFineInstaller,
    val java: JavaRuntimeInstaller,
    val fetcher: FileFetcher,
    val catalog: VersionCatalog,
)
