package com.talsanix.core.modpacks

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A downloadable release of a modpack profile. */
@Serializable
data class ProfileRelease(
    val slug: String,
    @SerialName("display_name") val displayName: String,
    val description: String = "",
    @SerialName("minecraft_version") val minecraftVersion: String,
    val loader: String,
    @SerialName("loader_version") val loaderVersion: String,
    @SerialName("modpack_version") val version: String,
    @SerialName("storage_bucket") val bucket: String,
    @SerialName("storage_path") val storagePath: String,
    @SerialName("file_name") val fileName: String,
    @SerialName("file_size") val fileSize: Long,
    @SerialName("file_count") val fileCount: Int = 0,
    val sha256: String,
    @SerialName("release_notes") val releaseNotes: String = "",
)
