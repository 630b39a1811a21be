/*
 * Two serializable backup categories that each backup entry records as its kind.
 */
package com.talsanix.core.backup

import kotlinx.serialization.Serializable

@Serializable
enum class BackupKind { WORLD, CONFIG }
