/*
 * Returns a runtime installation for a client build manifest, working under the given launcher
 * root.
 */
package com.talsanix.core.runtime

import com.talsanix.core.model.RuntimeInstallation
import com.talsanix.core.update.ClientBuildManifest
import java.nio.file.Path

interface ManagedRuntimeService {
    fun ensureRuntime(
        manifest: ClientBuildManifest,
        launcherRoot: Path,
    ): RuntimeInstallation
}
