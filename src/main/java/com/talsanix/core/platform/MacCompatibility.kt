package com.talsanix.core.platform

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Can this Mac actually play a given Minecraft version?
 *
 * Versions whose **LWJGL** is older than 3.3 can't be run on an Apple-silicon Mac by this launcher,
 * so such versions are refused up front with a plain-English explanation. The check is pure JSON
 * logic.
 */
object MacCompatibility {

    /** The first LWJGL line accepted on arm64 Macs. */
    private const val ARM64_LWJGL_MAJOR = 3
    private const val ARM64_LWJGL_MINOR = 3

    // org.lwjgl:lwjgl or the org.lwjgl.lwjgl:lwjgl naming
    private val lwjgl = Regex("""^org\.lwjgl(?:\.lwjgl)?:lwjgl:(\d+)\.(\d+)""")

    /** The version's LWJGL as (major, minor), or null if none is declared. */
    fun lwjglVersion(versionJson: JsonObject): Pair<Int, Int>? {
        val libs = versionJson["libraries"]?.jsonArray ?: return null
        for (lib in libs) {
            // Library entries that aren't objects, or that have no string name, are skipped.
            val name = (lib as? JsonObject)?.get("name")?.jsonPrimitive?.contentOrNull ?: continue
            val match = lwjgl.find(name) ?: continue
            // The first matching library wins. The regex needs "lwjgl:" right after the group, so
            // artifacts like lwjgl-glfw never match. A name like "org.lwjgl:lwjgl:3.2.2" gives (3,
            // 2).
            return match.groupValues[1].toInt() to match.groupValues[2].toInt()
        }
        return null
    }

    /**
     * A plain-English reason this version can't run on the current Mac, or null when it can (or on
     * any other OS). Only Apple-silicon is constrained.
     */
    fun problem(versionId: String, versionJson: JsonObject, platform: HostPlatform = HostPlatform.current): String? {
        if (!platform.isMac() || platform.arch != HostArch.ARM64) return null
        // With no LWJGL declared, nothing is refused.
        val (major, minor) = lwjglVersion(versionJson) ?: return null
        // For example, 2.9 and 3.2 are refused, while 3.3 and 4.0 pass.
        val earlierThanArm64 = major < ARM64_LWJGL_MAJOR ||
            (major == ARM64_LWJGL_MAJOR && minor < ARM64_LWJGL_MINOR)
        if (!earlierThanArm64) return null
        return "Minecraft $versionId needs an Intel (x64) build of Java on Apple Silicon Macs, which Fireout doesn't set up yet. Choose Minecraft 1.19 or newer for now."
    }
}
