package com.talsanix.core.content

/** Which mod loader a mod belongs to. */
enum class ModLoader(val label: String) {
    /**
     * Each label is the capitalised loader name, e.g. NEOFORGE gives "NeoForge".
     */
    FABRIC("Fabric"),
    QUILT("Quilt"),
    FORGE("Forge"),
    NEOFORGE("NeoForge"),
    UNKNOWN("Unknown"),
}
