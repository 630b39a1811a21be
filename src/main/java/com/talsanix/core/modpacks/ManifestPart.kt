/*
 * Serializable record of one stored piece, with objectName serialized under the key "object".
 */
package com.talsanix.core.modpacks

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ManifestPart(
    @SerialName("object") val objectName: String,
    val size: Long,
    val sha256: String,
)
