package com.talsanix.core.vanilla

/** The Fabric loader installer, held in the launcher's installer bundle. */
class FabricInstaller
