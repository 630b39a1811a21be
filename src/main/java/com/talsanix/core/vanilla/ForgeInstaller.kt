package com.talsanix.core.vanilla

/** The Forge (and NeoForge) installer, held in the launcher's installer bundle. */
class ForgeInstaller
