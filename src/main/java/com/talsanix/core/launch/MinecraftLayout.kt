package com.talsanix.core.launch

import java.nio.file.Path

/** Where a vanilla Minecraft install keeps its files, relative to [root]. */
class MinecraftLayout(val root: Path) {
    val assetsDir: Path = root.resolve("assets")
    val librariesDir: Path = root.resolve("libraries")
    val versionsDir: Path = root.resolve("versions")

    /**
     * For version "1.20" this gives root/versions/1.20/1.20.jar, with the JSON beside it in the
     * same folder.
     */
    fun versionJar(version: String): Path =
        versionsDir.resolve(version).resolve("$version.jar")

    fun versionJson(version: String): Path =
        versionsDir.resolve(version).resolve("$version.json")
}
