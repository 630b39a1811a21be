/*
 * Checks ServerMods. classify reads every jar in a pack folder and gives it a ModSide with an
 * optional reason. sync copies the wanted ones into a server mods folder and remembers which files
 * it copied. crashCulprits picks mod names out of a crash log.
 */
package com.talsanix.core.hosting

import com.talsanix.core.hosting.ModSide.*
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.*
import org.junit.jupiter.api.io.TempDir

class ServerModsTest {
    @TempDir lateinit var tmp: Path
    /**
     * Lazy, so the folder is created only after tmp is injected.
     */
    private val src by lazy { Files.createDirectories(tmp.resolve("pack")) }
    private fun put(file: String, bytes: ByteArray) = Files.write(src.resolve("$file.jar"), bytes)

    @Test
    fun `sync copies the wanted mods and later removes only those it copied`() {
        put("a", mod("a")); put("b", mod("b")); put("c", mod("c", ""","environment":"client""""))
        val out = Files.createDirectories(tmp.resolve("server/mods"))
        // A jar placed by hand in the server folder, which sync must leave alone.
        Files.writeString(out.resolve("hand.jar"), "mine")
        ServerMods.sync(ServerMods.classify(src, "1.21.4"), out)
        assertEquals(setOf("a.jar", "b.jar", "hand.jar"), jars(out))
        Files.delete(src.resolve("b.jar"))
        // b.jar was copied by the earlier sync, so it is removed once it leaves the pack, while
        // hand.jar stays.
        ServerMods.sync(ServerMods.classify(src, "1.21.4"), out)
        assertEquals(setOf("a.jar", "hand.jar"), jars(out))
    }

    @Test
    fun `classify reads each mod's side and drops mods whose dependencies drop`() {
        put("client", mod("cl", ""","environment":"client""""))
        put("server", mod("sv", ""","environment":"server""""))
        // A byte-order mark before the JSON is tolerated, and a list of ranges passes when one of
        // them covers 1.21.4.
        put("both", zip("fabric.mod.json" to "\uFEFF" + """{"id":"both","depends":{"minecraft":["1.20.x","1.21.x"]}}"""))
        put("old", mod("old", ""","depends":{"minecraft":"1.20.x"}"""))
        // A jar with no fabric.mod.json is NOT_FABRIC.
        put("plain", zip("a.txt" to "x"))
        // bad appears in the crash map, so it is BROKE_SERVER and carries the given reason.
        put("bad", mod("bad"))
        // sneaky's server entrypoint, written in object form, points at a class whose bytes name a
        // client class path, so it counts as CLIENT. safe's class names a different class, so it
        // stays BOTH.
        put("sneaky", mod("sneaky", ""","entrypoints":{"server":[{"value":"a.Init::run"}]}""",
            "a/Init.class" to "..net/minecraft/client/MinecraftClient.."))
        put("safe", mod("safe", ""","entrypoints":{"server":["b.Init"]}""", "b/Init.class" to "..net/minecraft/class_3100.."))
        // dep1 needs the client-only cl, so it drops. dep2 drops in turn through dep1, even though
        // fabricloader counts as present.
        put("dep1", mod("dep1", ""","depends":{"cl":"*"}"""))
        put("dep2", mod("dep2", ""","depends":{"dep1":"*","fabricloader":"*"}"""))
        // fapi bundles a nested jar providing fabric-api-base, which satisfies user's dependency.
        put("fapi", mod("fapi", ""","jars":[{"file":"META-INF/jars/base.jar"}]""", "META-INF/jars/base.jar" to mod("fabric-api-base")))
        put("user", mod("user", ""","depends":{"fabric-api-base":"*"}"""))
        val got = ServerMods.classify(src, "1.21.4", mapOf("bad" to "Crashed it"))
        assertEquals(mapOf("cl" to CLIENT, "sv" to SERVER, "both" to BOTH, "old" to WRONG_VERSION, "plain" to NOT_FABRIC,
            "bad" to BROKE_SERVER, "sneaky" to CLIENT, "safe" to BOTH, "dep1" to MISSING_DEPENDENCY, "dep2" to MISSING_DEPENDENCY,
            "fapi" to BOTH, "user" to BOTH), got.associate { it.id to it.side })
        assertEquals("Crashed it", got.first { it.id == "bad" }.reason)
    }

    @Test
    fun `crash culprits are the mods Fabric names in the log`() {
        val log = "requires mod x, which is provided by 'Sodium'\nMixin apply for mod lithium failed lithium.mixins.json"
        // Names come both from a quoted provider and from the word after "for mod".
        assertEquals(setOf("Sodium", "lithium"), ServerMods.crashCulprits(log))
    }
}
