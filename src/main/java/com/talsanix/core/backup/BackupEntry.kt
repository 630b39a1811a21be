/*
 * Serializable record of one backup: its kind, label, source, file, creation time and size in
 * bytes.
 */
package com.talsanix.core.backup

import kotlinx.serialization.Serializable

@Serializable
data class BackupEntry(
    val id: String,
    val kind: BackupKind,
    val label: String,
    val source: String,
    val file: String,
    val createdAt: Long,
    val sizeBytes: Long,
)
