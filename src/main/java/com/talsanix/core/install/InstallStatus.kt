package com.talsanix.core.install

import com.talsanix.core.model.InstalledComponent
import com.talsanix.core.update.ClientBuildManifest
import com.talsanix.core.update.ComponentArtifact
import com.talsanix.core.update.Sha256
import java.nio.file.Files
import java.nio.file.Path

/**
 * Pure diff of what must be (re)downloaded to bring a profile up to a manifest.
 */
object InstallStatus {

    /**
     * The artifacts of [manifest] not already installed up to date at their recorded path.
     *
     * A component is fresh only when it is recorded with the same version **and** SHA-256 (case-insensitive)
     * **and** its file still exists. [exists] is injectable for tests.
     */
    fun outdatedArtifacts(
        manifest: ClientBuildManifest,
        installed: List<InstalledComponent>,
        exists: (Path) -> Boolean = { Files.exists(it) },
    ): List<ComponentArtifact> {
        // With duplicate componentIds in installed, the last record wins.
        val installedById = installed.associateBy { it.componentId }
        return manifest.artifacts.filter { artifact ->
            val current = installedById[artifact.componentId]
            // An unrecorded component is always outdated, whatever is on disk.
            current == null ||
                !(exists(Path.of(current.path)) &&
                    current.version == artifact.version &&
                    current.sha256.equals(artifact.sha256, ignoreCase = true))
        }
    }

    /**
     * The artifacts of [manifest] not already present and verified on disk inside [gameDir].
     *
     * Unlike [outdatedArtifacts], this keys off the bytes actually on disk rather than the install-state
     * record: a target file that matches its expected SHA-256 is left alone; anything missing or with a
     * different hash is reported.
     */
    fun outdatedIn(manifest: ClientBuildManifest, gameDir: Path): List<ComponentArtifact> =
        manifest.artifacts.filter { artifact ->
            val file = gameDir.resolve(artifact.targetPath)
            // The regular-file check runs first, so a missing path or a directory is reported
            // without hashing. Only a hash match counts; version and install records are ignored
            // here.
            !(Files.isRegularFile(file) && Sha256.of(file).equals(artifact.sha256, ignoreCase = true))
        }
}
