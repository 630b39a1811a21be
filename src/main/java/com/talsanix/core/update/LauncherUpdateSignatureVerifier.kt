/*
 * Declares one method taking a launcher update manifest and a base64 public-key string.
 */
package com.talsanix.core.update

interface LauncherUpdateSignatureVerifier {
    fun verifyOrThrow(
        manifest: LauncherUpdateManifest,
        publicKeyBase64: String,
    )
}
