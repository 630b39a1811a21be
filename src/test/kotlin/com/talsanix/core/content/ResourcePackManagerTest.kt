/*
 * Tests ResourcePackManager over a resourcepacks folder and options.txt. Zip and folder packs are
 * listed with their description, icon and pack format. Enabling and disabling rewrite only the
 * resourcePacks line, keeping "vanilla" and a backup. Imports accept only packs with a free name.
 */
package com.talsanix.core.content

import java.nio.file.Path
import kotlin.test.*
import org.junit.jupiter.api.io.TempDir

class ResourcePackManagerTest {
    @TempDir lateinit var dir: Path
    private val packs by lazy { dir.resolve("resourcepacks") }
    private val options by lazy { dir.resolve("options.txt") }
    private val manager by lazy { ResourcePackManager(packs, options) }
    /**
     * Builds pack.mcmeta with pack_format 34 and the given description JSON.
     */
    private fun meta(d: String) = """{"pack":{"pack_format":34,"description":$d}}"""

    @Test
    fun `zip and folder packs are listed with their description and enabled state`() {
        // The description is a text component: the § colour code is dropped and the extra text is
        // appended, giving "Green pack". pack.png gives hasIcon.
        packs.resolve("A.zip").zip("pack.mcmeta" to meta("""{"text":"§aGreen","extra":[" pack"]}"""), "pack.png" to "p")
        packs.resolve("B/pack.mcmeta").put(meta("\"Folder\""))
        packs.resolve("notes.txt").put("x")
        // A pack counts as enabled when its "file/" entry is in the resourcePacks list.
        options.put("lang:en_us\nresourcePacks:[\"vanilla\",\"file/B\"]\n")
        // The enabled B comes before A.
        assertEquals(listOf("B Folder true false 34", "A Green pack false true 34"),
            manager.list().map { "${it.name} ${it.description} ${it.enabled} ${it.hasIcon} ${it.packFormat}" })
    }

    @Test
    fun `enabling and disabling rewrite only the resourcePacks line and keep vanilla`() {
        val a = packs.resolve("A.zip").zip("pack.mcmeta" to meta("\"a\""))
        packs.resolve("B/pack.mcmeta").put(meta("\"b\""))
        options.put("lang:en_us\nincompatibleResourcePacks:[]\n")
        manager.setEnabled(manager.list().first { it.name == "A" }, true)
        // With no resourcePacks line, one is appended with "vanilla" first.
        assertEquals("lang:en_us\nincompatibleResourcePacks:[]\nresourcePacks:[\"vanilla\",\"file/A.zip\"]\n", options.text())
        options.put("resourcePacks:[\"file/A.zip\",\"file/B\"]\nlang:en_us\n")
        manager.setEnabled(manager.list().first { it.path == a }, false)
        // A is removed and "vanilla" is put at the front. The line keeps its place in the file.
        assertEquals("resourcePacks:[\"vanilla\",\"file/B\"]\nlang:en_us\n", options.text())
        // The previous file content is saved beside it with the ".ad-backup" suffix.
        assertEquals("resourcePacks:[\"file/A.zip\",\"file/B\"]\nlang:en_us\n", dir.resolve("options.txt.ad-backup").text())
    }

    @Test
    fun `import copies packs and refuses a non-pack or a taken name`() {
        // A folder containing pack.mcmeta is copied whole and its new path returned.
        assertEquals(packs.resolve("F"), manager.import(dir.resolve("F/pack.mcmeta").put("{}").parent))
        assertEquals("{}", packs.resolve("F/pack.mcmeta").text())
        // A name already present in the packs folder is refused.
        assertFailsWith<IllegalArgumentException> { manager.import(dir.resolve("F")) }
        // A zip without pack.mcmeta is not a pack.
        assertFailsWith<IllegalArgumentException> { manager.import(dir.resolve("n.zip").zip("x" to "y")) }
        // A loose file that is neither a zip nor a folder is refused.
        assertFailsWith<IllegalArgumentException> { manager.import(dir.resolve("p.mcmeta").put("{}")) }
        assertEquals(packs.resolve("z.zip"), manager.import(dir.resolve("z.zip").zip("pack.mcmeta" to "{}")))
    }
}
