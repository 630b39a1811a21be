package com.talsanix.core.update

import kotlinx.serialization.Serializable

/** The release's package: its name, whole size and digest, fetched as [parts] joined in order. */
@Serializable
data class ReleasePackage(val name: String, val size: Long, val sha256: String, val parts: List<ReleaseFile>)
