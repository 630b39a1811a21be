/*
 * Pairs each project type's API name with the name of its install folder.
 */
package com.talsanix.core.modrinth

enum class ProjectType(val api: String, val folder: String) {
    MOD("mod", "mods"),
    MODPACK("modpack", ""),
    RESOURCE_PACK("resourcepack", "resourcepacks"),
    SHADER("shader", "shaderpacks")
}
