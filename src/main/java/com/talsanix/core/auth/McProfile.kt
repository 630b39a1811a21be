/*
 * Bundles a player's id, name, skins and capes.
 */
package com.talsanix.core.auth

data class McProfile(
    val id: String,
    val name: String,
    val skins: List<McSkin>,
    val capes: List<McCape>,
) {
    /**
     * The first active entry wins; null if none is active.
     */
    val activeSkin: McSkin? get() = skins.firstOrNull { it.active }
    val activeCape: McCape? get() = capes.firstOrNull { it.active }
}
