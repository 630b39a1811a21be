/*
 * Declares fetching a ClientBuildManifest by URL; by default resolveReferences returns the
 * manifest unchanged.
 */
package com.talsanix.core.update

interface ManifestSource {
    fun fetchManifest(url: String): ClientBuildManifest

    fun resolveReferences(
        manifest: ClientBuildManifest,
        url: String,
    ): ClientBuildManifest = manifest
}
