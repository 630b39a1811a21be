/*
 * Loads update metadata, which may be absent (null), and saves it.
 */
package com.talsanix.core.repo

import com.talsanix.core.update.UpdateMetadata

interface UpdateMetadataRepository {
    fun load(): UpdateMetadata?
    fun save(metadata: UpdateMetadata)
}
