/*
 * Describes one downloadable update component, serializable with kotlinx.serialization; callers
 * run validate to reject blank fields, disallowed URL schemes or short digests.
 */
package com.talsanix.core.update

import kotlinx.serialization.Serializable

@Serializable
data class ComponentArtifact(
    val componentId: String,
    val version: String,
    val url: String,
    val sha256: String,
    val targetPath: String,
    val required: Boolean = true
) {
    fun validate() {
        require(componentId.isNotBlank())
        require(version.isNotBlank())
        require(isAllowedUrl(url)) {
            "Artifact URL must be HTTPS or localhost HTTP for local dev."
        }
        // Only the length is checked: a 64-character hex SHA-256 digest passes, and hex format is
        // not verified here.
        require(sha256.length >= 32)
        require(targetPath.isNotBlank())
    }

    private fun isAllowedUrl(value: String): Boolean {
        return value.startsWith("https://") ||
            value.startsWith("http://localhost") ||
            value.startsWith("http://127.0.0.1") ||
            value.startsWith("file://")
    }
}
