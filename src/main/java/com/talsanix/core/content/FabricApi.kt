/*
 * Returns true only when no mod in the list carries either Fabric API id.
 */
package com.talsanix.core.content

/** Fabric API as a mods folder holds it: the id `fabric-api`, or `fabric` in older builds. */
object FabricApi {
    fun missing(mods: List<ModInfo>): Boolean = mods.none { it.id == "fabric-api" || it.id == "fabric" }
}
