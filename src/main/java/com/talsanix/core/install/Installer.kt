package com.talsanix.core.install

import com.talsanix.core.update.ClientBuildManifest
import java.nio.file.Path

/**
 * Materialises a [ClientBuildManifest] under a profile directory.
 */
interface Installer {
    /**
     * Called with the profile directory as profileRoot, not the game directory.
     */
    fun installClient(manifest: ClientBuildManifest, profileRoot: Path)
}
