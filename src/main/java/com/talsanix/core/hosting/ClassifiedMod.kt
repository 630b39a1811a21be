package com.talsanix.core.hosting

import java.nio.file.Path

/** One mod jar, classified by the side it belongs on. */
data class ClassifiedMod(
    val file: Path,
    val id: String,
    val name: String,
    val side: ModSide,
    val reason: String? = null,
) {
    /** Should this mod be on the server's mods folder at all? */
    val onServer: Boolean get() = side == ModSide.BOTH || side == ModSide.SERVER
}
