package com.talsanix.core.skin

/** A cape from a [SkinSource]: its name plus the texture hash it renders. */
data class OnlineCape(
    val id: String,
    val name: String,
    val textureHash: String,
    val source: SkinSource,
) {
    /**
     * Uses the skin texture base, so capes and skins resolve hashes the same way.
     */
    val textureUrl: String get() = "${OnlineSkin.TEXTURES}/$textureHash"
}
