/*
 * Checks ShaderPackManager against a temporary game folder. Packs sit under shaderpacks, either as
 * zips or as folders, and each loader keeps the active pack in its own config file:
 * config/iris.properties for IRIS and optionsshaders.txt for OPTIFINE. Each test lays out files
 * with the zip and put helpers, then drives list, activeName, activate and import on one manager
 * and reads the files back.
 */
package com.talsanix.core.content

import java.nio.file.Path
import kotlin.test.*
import org.junit.jupiter.api.io.TempDir

class ShaderPackManagerTest {
    @TempDir lateinit var dir: Path
    private val manager by lazy { ShaderPackManager(dir) }
    /**
     * Names of the packs that list reports as active for the given loader.
     */
    private fun active(l: ShaderLoader) = manager.list(l).filter { it.active }.map { it.name }

    @Test
    fun `an iris pack is activated in iris properties and turned off again`() {
        dir.resolve("shaderpacks/S.zip").zip("shaders/a.fsh" to "x")
        dir.resolve("shaderpacks/F/shaders/a.fsh").put("x")
        // The existing file carries a comment and an unrelated key, so the test can check that
        // activation leaves other lines alone. The zip S.zip is reported under the name S.
        val iris = dir.resolve("config/iris.properties").put("#Iris\ncolorSpace=SRGB\nshaderPack=S.zip\n")
        assertEquals(listOf("S"), active(ShaderLoader.IRIS))
        manager.activate(manager.list(ShaderLoader.IRIS).first { it.name == "F" }, ShaderLoader.IRIS)
        // The shaderPack line is rewritten in place and enableShaders=true is appended, so the
        // other two lines keep their order.
        assertEquals("#Iris\ncolorSpace=SRGB\nshaderPack=F\nenableShaders=true\n", iris.text())
        // The list is ordered by name, F before S, whether a pack is a folder or a zip.
        assertEquals(listOf("F", "S"), manager.list(ShaderLoader.IRIS).map { it.name })
        // Passing null turns shaders off. Afterwards activeName is null and no listed pack is
        // active.
        manager.activate(null, ShaderLoader.IRIS)
        assertNull(manager.activeName(ShaderLoader.IRIS))
        assertEquals(emptyList(), active(ShaderLoader.IRIS))
    }

    @Test
    fun `optifine reads OFF and internal as none and writes OFF to turn shaders off`() {
        // A pack value of (internal) counts as no pack at all.
        val opts = dir.resolve("optionsshaders.txt").put("shaderPack=(internal)\n")
        dir.resolve("shaderpacks/S.zip").zip("shaders/a.fsh" to "x")
        assertNull(manager.activeName(ShaderLoader.OPTIFINE))
        manager.activate(manager.list(ShaderLoader.OPTIFINE).single(), ShaderLoader.OPTIFINE)
        assertEquals(listOf("S"), active(ShaderLoader.OPTIFINE))
        manager.activate(null, ShaderLoader.OPTIFINE)
        // Turning shaders off replaces the line with OFF rather than deleting it.
        assertEquals("shaderPack=OFF\n", opts.text())
        assertNull(manager.activeName(ShaderLoader.OPTIFINE))
        // NONE is refused even when only turning shaders off.
        assertFailsWith<IllegalStateException> { manager.activate(null, ShaderLoader.NONE) }
    }

    @Test
    fun `import takes zips and folders holding shaders only once`() {
        // The zip keeps its shaders folder one level down, under Z/, and is still accepted. Import
        // returns the zip's new path under shaderpacks, keeping the file name.
        val zip = dir.resolve("in/Z.zip").zip("Z/shaders/a.fsh" to "x")
        assertEquals(dir.resolve("shaderpacks/Z.zip"), manager.import(zip))
        // put returns the file it wrote, so two parents up is the pack folder F.
        val folder = dir.resolve("in/F/shaders/a.fsh").put("x").parent.parent
        manager.import(folder)
        assertEquals("x", dir.resolve("shaderpacks/F/shaders/a.fsh").text())
        // Three inputs are refused: the same zip a second time, a zip with no shaders folder, and
        // a plain text file.
        for (bad in listOf(zip, dir.resolve("in/N.zip").zip("a.txt" to "x"), dir.resolve("in/t.txt").put("x")))
            assertFailsWith<IllegalArgumentException> { manager.import(bad) }
    }
}
