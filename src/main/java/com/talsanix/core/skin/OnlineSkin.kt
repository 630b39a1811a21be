package com.talsanix.core.skin

/**
 * A skin from a [SkinSource]: its [textureHash] (the hash the skin renders from
 * at [TEXTURES]) plus a display name and an optional slim flag.
 */
data class OnlineSkin(
    val id: String,
    val name: String,
    val textureHash: String,
    val source: SkinSource,
    val slim: Boolean? = null,
) {
    val textureUrl: String get() = "$TEXTURES/$textureHash"

    companion object {
        /**
         * Skins and capes build their URLs from this base plus the texture hash, e.g.
         * TEXTURES/abc123.
         */
        const val TEXTURES = "https://textures.minecraft.net/texture"
    }
}
