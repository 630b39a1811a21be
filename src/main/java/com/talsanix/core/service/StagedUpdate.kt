package com.talsanix.core.service

import java.nio.file.Path

/** Downloaded updater installers ready to run. */
data class StagedUpdate(val version: String, val setup: Path?, val msi: Path)
