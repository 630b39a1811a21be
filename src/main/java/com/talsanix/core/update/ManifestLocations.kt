/*
 * Sorts location strings into remote and local, comparing their trimmed, root-locale lowercase
 * text.
 */
package com.talsanix.core.update

import java.util.Locale

object ManifestLocations {
    fun isRemote(location: String): Boolean {
        val normalized = location.trim().lowercase(Locale.ROOT)
        return normalized.startsWith("http://") || normalized.startsWith("https://")
    }

    fun isLocal(location: String): Boolean {
        val normalized = location.trim().lowercase(Locale.ROOT)
        return normalized.isNotBlank() && (!isRemote(normalized) || normalized.startsWith("http://localhost:") || normalized.startsWith("http://localhost/") || normalized.startsWith("http://127.0.0.1:") || normalized.startsWith("http://127.0.0.1/"))
    }
}
