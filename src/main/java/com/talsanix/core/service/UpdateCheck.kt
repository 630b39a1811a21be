/*
 * Bundles a release manifest with two flags, newer and required, for callers.
 */
package com.talsanix.core.service

import com.talsanix.core.update.ReleaseManifest

data class UpdateCheck(
    val manifest: ReleaseManifest,
    val newer: Boolean,
    val required: Boolean,
)
