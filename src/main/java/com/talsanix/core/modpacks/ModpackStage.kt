package com.talsanix.core.modpacks

/** Where the installer is, in order. */
enum class ModpackStage { CHECKING, UPDATES, DOWNLOADING, VERIFYING, INSTALLING }
