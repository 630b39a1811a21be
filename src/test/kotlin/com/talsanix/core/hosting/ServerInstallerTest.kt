/*
 * Checks that ServerInstaller places a vanilla server.jar together with its Java component, reuses
 * a current install without downloading, and, when the SHA-1 check fails, fails with the folder
 * left empty.
 */
package com.talsanix.core.hosting

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.*
import org.junit.jupiter.api.io.TempDir

class ServerInstallerTest {
    @TempDir lateinit var tmp: Path

    @Test
    fun `a vanilla server is put in place with its java, kept when current, and refused when its SHA-1 fails`() {
        // 1.21.4 names a Java component, while 1.20.1 is listed with a SHA-1 the jar doesn't have.
        val mem = Mem(tmp).version("1.21.4", runnable, java = "java-runtime-gamma").version("1.20.1", runnable, sha = "0".repeat(40))
        val dir = tmp.resolve("srv")
        val s = mem.installer().install(dir, ServerSetup("1.21.4", ServerLoader.VANILLA))
        assertEquals(dir.resolve("server.jar") to "java-runtime-gamma", s.launchJar to s.javaComponent)
        assertContentEquals(runnable, Files.readAllBytes(s.launchJar))
        // With the jar gone from Mem, an equal result can only come from the jar already in place.
        mem.files.remove("m:/1.21.4.jar")
        assertEquals(s, mem.installer().install(dir, ServerSetup("1.21.4", ServerLoader.VANILLA)))

        val bad = Files.createDirectories(tmp.resolve("bad"))
        // A stale server.jar shows that the failed install leaves nothing behind, not even the old
        // file.
        Files.writeString(bad.resolve("server.jar"), "old")
        assertFailsWith<IOException> { mem.installer().install(bad, ServerSetup("1.20.1", ServerLoader.VANILLA)) }
        assertEquals(emptyList(), Files.list(bad).use { it.toList() })
    }
}
