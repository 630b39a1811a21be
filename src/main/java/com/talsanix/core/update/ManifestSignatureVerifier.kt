/*
 * Declares one method taking a ClientBuildManifest and a base64 public-key string.
 */
package com.talsanix.core.update

interface ManifestSignatureVerifier {
    fun verifyOrThrow(
        manifest: ClientBuildManifest,
        publicKeyBase64: String,
    )
}
