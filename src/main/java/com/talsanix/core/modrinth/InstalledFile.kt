package com.talsanix.core.modrinth

import java.nio.file.Path

/** A file the installer successfully wrote to the profile. */
data class InstalledFile(val path: Path, val title: String, val dependency: Boolean)
