/*
 * Builds fake install folders for four launchers under an app-data folder and a home folder. It
 * runs InstallDiscovery.scan and compares sorted "name|source|version label|worlds|mods" rows, so
 * scan order doesn't matter.
 */
package com.talsanix.core.content

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.*
import org.junit.jupiter.api.io.TempDir

class InstallDiscoveryTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `installs of each launcher are found with their version and content counts`() {
        val app = dir.resolve("app")
        val mc = app.resolve(".minecraft")
        // Three versions have a json. The 1.21.4 folder has none. The label comes out as 1.20.1.
        for (v in listOf("1.9", "1.20.1", "1.21.1-fabric")) mc.resolve("versions/$v/$v.json").put("{}")
        Files.createDirectories(mc.resolve("versions/1.21.4"))
        // Mods counts a.jar and b.jar.disabled but not c.txt, giving 2. Only the save folder with
        // level.dat counts, giving 1 world.
        for (f in listOf("mods/a.jar", "mods/b.jar.disabled", "mods/c.txt", "saves/w/level.dat", "saves/x/y")) mc.resolve(f).put("")
        val prism = app.resolve("PrismLauncher/instances")
        prism.resolve("P/instance.cfg").put("InstanceType=OneSix\nname=My Pack\n")
        // The game and loader versions come from the components, giving "NeoForge 1.20.1 · 47.1".
        prism.resolve("P/mmc-pack.json").put("""{"components":[{"uid":"net.minecraft","version":"1.20.1"},{"uid":"net.neoforged","version":"47.1"}]}""")
        prism.resolve("P/minecraft/mods/m.jar").put("")
        // Instance Q has no pack file and does not appear.
        prism.resolve("Q/instance.cfg").put("name=No game")
        val cf = dir.resolve("home/curseforge/minecraft/Instances")
        // The loader name "fabric-0.15.7-1.20.1" yields "Fabric 1.20.1 · 0.15.7".
        cf.resolve("C/minecraftinstance.json").put("""{"name":"CF","gameVersion":"1.20.1","baseModLoader":{"name":"fabric-0.15.7-1.20.1"}}""")
        // An instance without its json is named after its folder, with no version.
        Files.createDirectories(cf.resolve("D/saves"))
        Files.createDirectories(app.resolve("ModrinthApp/profiles/M"))
        assertEquals(listOf("CF|CurseForge|Fabric 1.20.1 · 0.15.7|0|0", "D|CurseForge|null|0|0",
            "Minecraft Launcher folder|Official launcher|1.20.1|1|2", "My Pack|Prism Launcher|NeoForge 1.20.1 · 47.1|0|1", "M|Modrinth App|null|0|0"),
            InstallDiscovery(app, dir.resolve("home")).scan().map { "${it.name}|${it.source}|${it.version?.label}|${it.worlds}|${it.mods}" }.sorted())
    }
}
