/*
 * Groups an installed server's directory, launch jar, Java component, setup and mods; the mods
 * list defaults to empty.
 */
package com.talsanix.core.hosting

import java.nio.file.Path

data class InstalledServer(
    val dir: Path,
    val launchJar: Path,
    val javaComponent: String,
    val setup: ServerSetup,
    val mods: List<ClassifiedMod> = emptyList(),
)
