package com.talsanix.core.update

import kotlinx.serialization.Serializable

/** The published envelope: the manifest's JSON text as [payload] and its [algorithm] signature. */
@Serializable
data class SignedReleaseManifest(val payload: String, val signature: String, val algorithm: String)
