/*
 * Enumerates shader loader choices, each paired with a display label.
 */
package com.talsanix.core.content

enum class ShaderLoader(val label: String) {
    IRIS("Iris"),
    OPTIFINE("OptiFine"),
    NONE("None")
}
