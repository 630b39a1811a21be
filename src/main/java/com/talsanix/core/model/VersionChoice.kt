package com.talsanix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class VersionChoice(
    val minecraft: String,
    val loader: Loader = Loader.VANILLA,
    val loaderVersion: String? = null,
) {
    /** True for the Fabric 1.21.11 choice, which comes with Fireout Client. */
    val includesAdClient: Boolean
        get() = loader == Loader.FABRIC && minecraft == LauncherConstants.MinecraftVersion

    val label: String
        get() = when {
            // Checked before the other branches, so this label ignores loaderVersion.
            includesAdClient -> "Fireout Client · 1.21.11"
            loader == Loader.VANILLA -> minecraft
            // For OptiFine, loaderVersion is passed as a file name and shown as its edition, e.g.
            // "HD U J1".
            loader == Loader.OPTIFINE && loaderVersion != null ->
                "OptiFine $minecraft · ${optifineEdition(loaderVersion)}"
            loaderVersion != null -> "${loader.label} $minecraft · $loaderVersion"
            else -> "${loader.label} $minecraft"
        }

    companion object {
        /**
         * Satisfies includesAdClient, so its label is always the Fireout Client one.
         */
        val AD_CLIENT = VersionChoice(LauncherConstants.MinecraftVersion, Loader.FABRIC)

        /**
         * The OptiFine edition encoded in a file name,
         * e.g. "OptiFine_1.21.4_HD_U_J1" -> "HD U J1"; without a '_' after the
         * stripped prefixes and suffix, that stripped string is returned.
         */
        fun optifineEdition(file: String): String =
            file.removePrefix("preview_")
                .removePrefix("OptiFine_")
                .removeSuffix(".jar")
                .substringAfter('_')
                .replace('_', ' ')
    }
}
