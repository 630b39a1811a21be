package com.talsanix.core.skin

/**
 * Where an online skin or cape comes from:
 *
 *  - [GALLERY]: MineSkin's gallery.
 *  - [PLAYER]: a Minecraft player's profile.
 *
 * [label] is the text shown for the source.
 */
enum class SkinSource(val label: String) {
    /**
     * Each constant carries its display text; a new source needs its own label.
     */
    GALLERY("MineSkin gallery"),
    PLAYER("Minecraft player"),
}
