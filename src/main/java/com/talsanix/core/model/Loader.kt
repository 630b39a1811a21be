/*
 * Enumerates mod loaders, each with a display label; serialization encodes the constant name, not
 * the label.
 */
package com.talsanix.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class Loader(val label: String) {
    VANILLA("Vanilla"),
    FABRIC("Fabric"),
    FORGE("Forge"),
    NEOFORGE("NeoForge"),
    OPTIFINE("OptiFine"),
}
