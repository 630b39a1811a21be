/*
 * Tests MacCompatibility.problem, which takes a Minecraft version, a version JSON with a
 * "libraries" array and a host platform, and returns a message or null. v builds that JSON from
 * library names, and arm checks it as MACOS_ARM64 with version 1.12.2.
 */
package com.talsanix.core.platform

import kotlinx.serialization.json.*
import kotlin.test.*

class MacCompatibilityTest {
    private fun v(vararg libs: String) = buildJsonObject { putJsonArray("libraries") { libs.forEach { n -> addJsonObject { put("name", n) } } } }
    private fun arm(vararg libs: String) = MacCompatibility.problem("1.12.2", v(*libs), HostPlatform.MACOS_ARM64)

    @Test
    fun `only an Apple-silicon Mac refuses an old LWJGL`() {
        val old = v("org.lwjgl.lwjgl:lwjgl:2.9.4-nightly")
        // LWJGL 2 under the older org.lwjgl.lwjgl group is refused on ARM64, and the message names
        // the Minecraft version.
        assertContains(MacCompatibility.problem("1.12.2", old, HostPlatform.MACOS_ARM64)!!, "Minecraft 1.12.2 needs an Intel")
        assertNull(MacCompatibility.problem("1.12.2", old, HostPlatform.MACOS_X64))
        assertNull(MacCompatibility.problem("1.12.2", old, HostPlatform.WINDOWS_X64))
    }

    @Test
    fun `LWJGL 3_3 is the first accepted, the first lwjgl core library decides`() {
        // The first org.lwjgl:lwjgl entry is 3.2.2, so it is refused even though 3.3.1 follows and
        // lwjgl-glfw is 3.3.1.
        assertNotNull(arm("org.lwjgl:lwjgl-glfw:3.3.1", "org.lwjgl:lwjgl:3.2.2", "org.lwjgl:lwjgl:3.3.1"))
        assertNull(arm("org.lwjgl:lwjgl:3.3.1")); assertNull(arm("org.lwjgl:lwjgl:4.0.0"))
        // A lone lwjgl-glfw entry does not count as the core library, and JSON with no libraries
        // gives null.
        assertNull(arm("org.lwjgl:lwjgl-glfw:2.9.0")); assertNull(MacCompatibility.problem("x", buildJsonObject {}, HostPlatform.MACOS_ARM64))
    }
}
