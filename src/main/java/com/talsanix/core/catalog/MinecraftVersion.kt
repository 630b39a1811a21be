/*
 * One game version with its id, release type and release time, kept as an unparsed string.
 */
package com.talsanix.core.catalog

data class MinecraftVersion(val id: String, val type: ReleaseType, val releaseTime: String)
