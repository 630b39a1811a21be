/*
 * Couples a version choice with its release type and optional detail text, empty by default.
 */
package com.talsanix.core.catalog

import com.talsanix.core.model.VersionChoice

data class CatalogEntry(
    val choice: VersionChoice,
    val type: ReleaseType,
    val detail: String = "",
)
