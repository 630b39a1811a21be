/*
 * Release channels of a game version, each with a short label; the two old channels use the labels
 * Beta and Alpha.
 */
package com.talsanix.core.catalog

enum class ReleaseType(val label: String) {
    RELEASE("Release"),
    SNAPSHOT("Snapshot"),
    OLD_BETA("Beta"),
    OLD_ALPHA("Alpha"),
}
