/*
 * Holds a server's game version, loader and optional loader version.
 */
package com.talsanix.core.hosting

import kotlinx.serialization.Serializable

/**
 * An omitted loaderVersion is read as null.
 */
@Serializable
data class ServerSetup(
    val minecraftVersion: String,
    val loader: ServerLoader,
    val loaderVersion: String? = null
)
