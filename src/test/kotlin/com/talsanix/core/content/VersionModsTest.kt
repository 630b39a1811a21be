/*
 * Checks VersionMods, which keeps the mods folder matched to the chosen game version and loader.
 * It moves jars out into buckets under .fireout/mods and brings them back later. Some jars declare
 * a minecraft range in fabric.mod.json or META-INF/mods.toml. The rest are judged by the lookup
 * passed to the constructor, which answers from the pub map and records every batch it is asked
 * about. The switches run in sequence, each depending on the folder state the previous one left,
 * and activate reports putAway, broughtBack and incompatible.
 */
package com.talsanix.core.content

import com.talsanix.core.model.Loader
import com.talsanix.core.model.VersionChoice
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.*
import org.junit.jupiter.api.io.TempDir

class VersionModsTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `switching version keys puts mods away, brings them back and buckets other ranges`() {
        val mods = dir.resolve("mods")
        // When mc is empty the depends block is left out, so the jar declares no range at all.
        fun mod(n: String, mc: String = "") = mods.resolve("$n.jar")
            .zip("fabric.mod.json" to """{"id":"$n"${if (mc.isEmpty()) "" else ",\"depends\":{\"minecraft\":\"$mc\"}"}}""")
        mod("a", "1.21.1"); mod("old", ">=1.20 <1.21"); mod("u1"); mod("u2"); mod("adclient-x"); mod("lt", "<1.21.1")
        val pub = mapOf("u1.jar" to listOf("1.20.1", "1.21.1"), "u2.jar" to listOf("1.19.2", "1.20.4", "1.20"))
        val asked = mutableListOf<List<String>>()
        // The lookup records the asked file names in asked. It then maps each path to its
        // published versions, giving an empty list for names missing from pub.
        val vm = VersionMods(dir) { f -> f.map { it.fileName.toString() }.also { asked += it }.let { n -> f.associateWith { pub[it.fileName.toString()].orEmpty() } } }
        fun go(mc: String, l: Loader = Loader.FABRIC) = vm.activate(VersionChoice(mc, l)).let { r ->
            listOf(r.putAway, r.broughtBack, r.incompatible).map { it.sorted() } }
        fun ls(p: Path) = Files.list(p).use { s -> s.map { it.fileName.toString() }.sorted().toList() }

        // On 1.21.1, lt (upper bound below 1.21.1) and old (1.20 range) fail their declared
        // ranges, and u2's published list lacks 1.21.1, so all three are incompatible.
        assertEquals(listOf(listOf(), listOf(), listOf("lt.jar", "old.jar", "u2.jar")), go("1.21.1"))
        // A .fireout-version marker is left in the mods folder beside the jars that stayed.
        assertEquals(listOf(".fireout-version", "a.jar", "adclient-x.jar", "u1.jar"), ls(mods))
        // Choosing VANILLA on the same version moves nothing.
        assertEquals(listOf(listOf(), listOf(), listOf()), go("1.21.1", Loader.VANILLA))
        // Moving to 1.20.4 puts away the jars kept for 1.21.1 and brings back u2, which is
        // published for 1.20.4.
        assertEquals(listOf(listOf("a.jar", "adclient-x.jar", "u1.jar"), listOf("u2.jar"), listOf()), go("1.20.4"))
        // Returning to 1.21.1 restores exactly the earlier set, and u2 goes away again.
        assertEquals(listOf(listOf("u2.jar"), listOf("a.jar", "adclient-x.jar", "u1.jar"), listOf()), go("1.21.1"))
        // adclient-x never appears in any batch, and u1 is asked about only once, so jars already
        // placed are not sent to the lookup again.
        assertEquals(listOf(listOf("u1.jar", "u2.jar"), listOf("u2.jar")), asked)
        // A lower-and-upper range lands in the 1.20-fabric bucket, while lt, with only an upper
        // bound, goes to other-fabric.
        assertEquals(listOf("old.jar"), ls(dir.resolve(".fireout/mods/1.20-fabric")))
        assertEquals(listOf("lt.jar"), ls(dir.resolve(".fireout/mods/other-fabric")))
        // Forge mods fitting 1.21.1 by declared range or file label wait in 1.21.1-forge for the loader switch.
        fun forge(n: String, dep: String = "") = mods.resolve("$n.jar").zip("META-INF/mods.toml" to "[[mods]]\nmodId=\"$n\"\n$dep")
        forge("jei", "[[dependencies.jei]]\nmodId=\"minecraft\"\nmandatory=true\nversionRange=\"[1.21,1.22)\""); forge("jei-mc1.21.1")
        val jei = listOf("jei-mc1.21.1.jar", "jei.jar")
        // Under Fabric both jars count as incompatible.
        assertEquals(listOf(listOf(), listOf(), jei), go("1.21.1"))
        // The loader switch alone puts the Fabric jars away and brings both jei jars back.
        assertEquals(listOf(listOf("a.jar", "adclient-x.jar", "u1.jar"), jei, listOf()), go("1.21.1", Loader.FORGE))
        assertEquals(listOf(jei, listOf("a.jar", "adclient-x.jar", "u1.jar"), listOf()), go("1.21.1"))
    }
}
