/*
 * Tests ModManager on a temporary mods folder. It reads metadata from Fabric, Quilt, Forge and
 * NeoForge TOML, and legacy mcmod.info jars. It covers enabling and disabling by renaming, import
 * rules, and warnings about the loader, the Minecraft range and missing dependencies. The jars are
 * built with the zip helpers.
 */
package com.talsanix.core.content

import com.talsanix.core.model.Loader
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.test.*
import org.junit.jupiter.api.io.TempDir

class ModManagerTest {
    @TempDir lateinit var dir: Path
    private val mods by lazy { dir.resolve("mods") }
    private val manager by lazy { ModManager(mods) }
    private val png = byteArrayOf(1, 2, 3)

    private fun fabric(file: String, json: String) = mods.resolve(file).zip("fabric.mod.json" to json)

    /**
     * The version is the ${file.jarVersion} placeholder, with ${'$'} keeping Kotlin from
     * interpolating it. Forge is mandatory, jei is optional, and minecraft is required via type.
     */
    private fun toml(desc: String) = """[[mods]]
modId="fo"
version="${'$'}{file.jarVersion}"
displayName="Forge One"
description=$desc
[[dependencies.fo]]
modId="forge"
mandatory=true
versionRange="[47,)"
[[dependencies.fo]]
modId="jei"
mandatory=false
[[dependencies.fo]]
modId="minecraft"
type="required"
versionRange="[1.20.1,1.21)"
"""

    @Test
    fun `a mods folder lists each loader's metadata with disabled files and icons`() {
        // Authors mix a plain string and an object. The largest icon entry names "/big.png", which
        // is read from inside the jar.
        mods.resolve("a.jar").zip("fabric.mod.json" to """{"id":"fa","name":"Fab A","version":"1.0","authors":["x",{"name":"y"}],"icon":{"16":"s.png","64":"/big.png"}}""", "big.png" to png)
        // The Quilt icon names a file the jar lacks.
        mods.resolve("q.jar").zip("quilt.mod.json" to """{"quilt_loader":{"id":"qu","version":"2","metadata":{"name":"Quilty","icon":"none.png"}}}""")
        mods.resolve("f.jar.disabled").zip("META-INF/mods.toml" to toml("\"Short\""))
        mods.resolve("o.jar").zip("mcmod.info" to """{"modList":[{"modid":"old","name":"Old","version":"1.7","authorList":["a"]}]}""")
        // A file that is not a zip is still listed, as UNKNOWN under its file name. notes.txt is
        // not listed.
        mods.resolve("broken.jar").put("not a zip")
        mods.resolve("notes.txt").put("x")
        val list = manager.list()
        // Rows sort by name regardless of case. The Forge version is blank because of the
        // placeholder, and the ".disabled" file reads as not enabled.
        assertEquals(listOf("broken broken  UNKNOWN true", "Fab A fa 1.0 FABRIC true", "Forge One fo  FORGE false",
            "Old old 1.7 FORGE true", "Quilty qu 2 QUILT true"),
            list.map { "${it.name} ${it.id} ${it.version} ${it.loader} ${it.enabled}" })
        assertEquals(listOf("x", "y"), list[1].authors)
        assertContentEquals(png, manager.icon(list[1]))
        // list[4] is the Quilt mod, whose icon file is missing.
        assertNull(manager.icon(list[4]))
    }

    @Test
    fun `forge and neoforge toml give triple-quoted descriptions and required dependencies`() {
        val forge = manager.read(dir.resolve("f.jar").zip("META-INF/mods.toml" to toml("'''\nLong text\n'''")))
        // Triple single quotes are stripped along with the surrounding newlines.
        assertEquals("Long text", forge.description)
        // Only mandatory or required dependencies with a range are kept. The optional jei is not.
        assertEquals(mapOf("forge" to "[47,)", "minecraft" to "[1.20.1,1.21)"), forge.depends)
        val neo = manager.read(dir.resolve("n.jar").zip("META-INF/neoforge.mods.toml" to toml("\"\"\"Neo\ntext\"\"\"")))
        // The neoforge.mods.toml entry marks the mod NEOFORGE, and triple double quotes keep the
        // inner newline.
        assertEquals("Neo\ntext" to ModLoader.NEOFORGE, neo.description to neo.loader)
    }

    @Test
    fun `enable, disable and import rename and copy only real jars`() {
        val mod = manager.read(fabric("a.jar", """{"id":"a"}"""))
        val off = manager.setEnabled(mod, false)
        assertEquals("a.jar.disabled", off.name)
        // Disabling an already disabled file returns the same path.
        assertEquals(off, manager.setEnabled(manager.read(off), false))
        // Enabling restores the original ".jar" name.
        assertEquals(mod.file, manager.setEnabled(manager.read(off), true))
        assertFailsWith<IllegalArgumentException> { manager.import(dir.resolve("p.zip").zip("x" to "y")) }
        // A ".jar" that is not a zip is refused.
        assertFailsWith<IllegalArgumentException> { manager.import(dir.resolve("t.jar").put("text")) }
        val same = Files.copy(mod.file, dir.resolve("a.jar"))
        // A same-named file with identical content returns the existing path.
        assertEquals(mod.file, manager.import(same))
        // A valid zip with no mod metadata is still accepted.
        assertEquals(mods.resolve("n.jar"), manager.import(dir.resolve("n.jar").zip("x" to "1")))
        // The same name with different content is refused.
        assertFailsWith<IllegalArgumentException> { manager.import(same.zip("x" to "2")) }
    }

    @Test
    fun `warnings name loader mismatches, minecraft ranges and missing dependencies`() {
        // This nested jar supplies the "bb" dependency from inside a.jar.
        val bundled = zipOf("fabric.mod.json" to """{"id":"bb"}""")
        // minecraft is out of range. bb comes from the nested jar, and pp from p.jar's provides.
        // "off" exists only as a disabled jar, and "gone" is absent. fabricloader and fabric raise
        // no warning.
        mods.resolve("a.jar").zip("fabric.mod.json" to """{"id":"fa","jars":[{"file":"META-INF/jars/b.jar"}],"depends":{"minecraft":"~1.20.1",""" +
                """"fabricloader":">=0.15","fabric":"*","bb":"*","pp":null,"off":"*","gone":">=1"}}""", "META-INF/jars/b.jar" to bundled)
        fabric("p.jar", """{"id":"prov","provides":["pp"]}""")
        fabric("api.jar", """{"id":"fabric-api"}""")
        // A disabled mod's own dependencies are not checked.
        fabric("off.jar.disabled", """{"id":"off","depends":{"absent":"*"}}""")
        mods.resolve("f.jar").zip("META-INF/mods.toml" to toml("\"d\""))
        val list = manager.list()
        // Warnings are grouped by file. The Forge mod gets both a loader mismatch and a range
        // warning.
        assertEquals(listOf(
            "a.jar Needs Minecraft ~1.20.1 (this profile is 1.21.1).", "a.jar Needs \u201coff\u201d, which isn't installed.",
            "a.jar Needs \u201cgone\u201d, which isn't installed.", "f.jar Made for Forge, but this profile uses Fabric.",
            "f.jar Needs Minecraft [1.20.1,1.21) (this profile is 1.21.1).",
        ), manager.warnings(list, Loader.FABRIC, "1.21.1").map { "${it.modFile.name} ${it.text}" })
        // Only a.jar has missing dependencies, listed in declaration order.
        assertEquals(mapOf(mods.resolve("a.jar") to listOf("off", "gone")), manager.missingDependencies(list))
    }
}
