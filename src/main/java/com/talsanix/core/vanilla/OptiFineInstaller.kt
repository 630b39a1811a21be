/*
 * Derives the edition of an OptiFine build from its jar file name. It strips the preview prefix,
 * the OptiFine prefix and the .jar suffix, then drops everything up to the first underscore, which
 * is the Minecraft version. The function needs no instance.
 */
package com.talsanix.core.vanilla

/**
 * OptiFine as an installable loader. Only the naming of installed OptiFine versions lives here.
 */
class OptiFineInstaller {
    companion object {
        /**
         * The edition part of an OptiFine jar name, as the installed version id
         * `<mc>-OptiFine_<edition>` writes it: "OptiFine_1.20.1_HD_U_I6.jar" gives "HD_U_I6",
         * "preview_OptiFine_1.20.4_HD_U_I7_pre3.jar" gives "HD_U_I7_pre3". A name with no '_'
         * after the stripped prefixes and suffix is returned as it is.
         */
        fun edition(build: String): String =
            build.removePrefix("preview_")
                .removePrefix("OptiFine_")
                .removeSuffix(".jar")
                .substringAfter('_')
    }
}
