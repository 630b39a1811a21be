/*
 * Builds launch commands from version JSON written into a temporary Minecraft layout. world sets
 * up a base version with rule-guarded arguments, libraries, natives and virtual assets, plus a
 * child version that inherits from it. The tests compare the exact argument lists
 * LaunchCommandBuilder produces for each platform. They also cover legacy minecraftArguments,
 * broken inheritance chains and Maven coordinate paths.
 */
package com.talsanix.core.launch

import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.model.LocalAccount
import com.talsanix.core.platform.HostPlatform
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.*
import kotlin.test.*
import org.junit.jupiter.api.io.TempDir

class LaunchCommandBuilderTest {
    @TempDir lateinit var t: Path
    private val l by lazy { MinecraftLayout(t.resolve("mc")) }
    private fun put(p: Path, s: String) = p.also { it.parent.createDirectories(); it.writeText(s) }
    /**
     * % is turned into $ so the JSON's placeholders need no escaping inside Kotlin raw strings.
     */
    private fun ver(id: String, json: String) = put(l.versionJson(id), json.replace('%', '$'))
    private fun obj(index: String, map: String, hash: String) {
        // The first key, virtual or map_to_resources, decides where the single object d/a.ogg is
        // copied. Its bytes sit under a folder named for the first two hash characters.
        put(l.assetsDir.resolve("indexes/$index.json"), """{$map:true,"objects":{"d/a.ogg":{"hash":"$hash"}}}""")
        put(l.assetsDir.resolve("objects/${hash.take(2)}/$hash"), "snd")
    }
    private val prof by lazy { LaunchProfile(name = "p", accountId = "a", gameDir = t.resolve("g").toString(), jvmArgs = listOf("-Dp"), clientBuildId = "c") }
    private val acc = LocalAccount(username = "Steve")
    /**
     * Opens a rule allowing one feature; the caller supplies the value and the closing brace.
     */
    private fun fq(f: String) = """{"rules":[{"action":"allow","features":{"$f":true}}],"value":"""

    private fun world() {
        // On linux-x64 only -Dlin passes the jvm rules, m:o:1 is excluded, only n:nat:1's linux
        // natives apply, and the demo feature stays off.
        ver("1.0", """{"id":"1.0","type":"release","mainClass":"net.Main","assetIndex":{"id":"v"},
          "logging":{"client":{"argument":"-Dlog=%{path}","file":{"id":"log.xml"}}},
          "arguments":{"game":["--username","%{auth_player_name}","--uuid","%{auth_uuid}","--accessToken","%{auth_access_token}",
            "--userType","%{user_type}","--foo","%{nope}",${fq("has_custom_resolution")}["--width","%{resolution_width}"]},
            ${fq("is_demo_user")}"--demo"},${fq("is_quick_play_multiplayer")}["--quickPlayMultiplayer","%{quickPlayMultiplayer}"]},
            ${fq("is_quick_play_singleplayer")}["--quickPlaySingleplayer","%{quickPlaySingleplayer}"]}],
          "jvm":[{"rules":[{"action":"allow","os":{"name":"osx"}}],"value":["-XstartOnFirstThread"]},
            {"rules":[{"action":"allow","os":{"arch":"x86"}}],"value":"-Xss1M"},{"rules":[{"action":"allow","os":{"name":"linux","arch":"x86_64"}}],"value":"-Dlin"},
            "-Djava.library.path=%{natives_directory}","-cp","%{classpath}"]},
          "libraries":[{"name":"a:b:1"},{"name":"m:o:1","rules":[{"action":"allow"},{"action":"disallow","os":{"name":"linux"}}]},
            {"name":"n:nat:1","natives":{"linux":"natives-linux"},"extract":{"exclude":["META-INF/"]},
             "downloads":{"classifiers":{"natives-linux":{"path":"n/nat.jar"}}}}]}""")
        ver("fab", """{"id":"fab","inheritsFrom":"1.0","mainClass":"fab.Main","libraries":[{"name":"f:l:2"}]}""")
        put(l.assetsDir.resolve("log_configs/log.xml"), "<x/>")
        obj("v", "\"virtual\"", "ab12")
        ZipOutputStream(put(l.librariesDir.resolve("n/nat.jar"), "").outputStream()).use { z ->
            for (e in listOf("libx.so", "META-INF/M")) { z.putNextEntry(ZipEntry(e)); z.write(1) }
        }
    }

    @Test
    fun `a child version launches with its base's arguments, classpath, natives and assets`() {
        world()
        val p = LaunchCommandBuilder(l, HostPlatform.LINUX_X64).build(LaunchTarget("fab", prof, acc, javaPath = "/j", leadingJar = "/lead.jar", joinServer = "h:25570"))
        val lib = l.librariesDir
        // The classpath runs leading jar, child libraries, base libraries, then the base version's
        // jar, because fab has no jar of its own.
        val cp = listOf("/lead.jar", "$lib/f/l/2/l-2.jar", "$lib/a/b/1/b-1.jar", "${l.versionJar("1.0")}").joinToString(":")
        // The order is heap settings, profile args, the logging argument, then rule-passed jvm
        // args. --foo is dropped along with its unresolvable placeholder, and offline sign-in
        // gives token 0 and userType legacy.
        assertEquals(listOf("-Xms3072M", "-Xmx4096M", "-Dp", "-Dlog=${l.assetsDir}/log_configs/log.xml", "-Dlin",
            "-Djava.library.path=${l.versionsDir}/fab/natives", "-cp", cp, "fab.Main", "--username", "Steve",
            "--uuid", LaunchCommandBuilder.offlineUuid("Steve"), "--accessToken", "0", "--userType", "legacy", "--width", "1280",
            "--quickPlayMultiplayer", "h:25570"), p.arguments)
        assertEquals("/j" to prof.gameDir, p.executable to p.workingDirectory)
        // Natives are extracted into the child's folder without the excluded META-INF entry.
        assertEquals(listOf("libx.so"), l.versionsDir.resolve("fab/natives").listDirectoryEntries().map { it.name })
        // Virtual assets are copied out under their index path.
        assertEquals("snd", l.assetsDir.resolve("virtual/v/d/a.ogg").readText())
    }

    @Test
    fun `online credentials, the profile's java, a world to open, and macOS`() {
        world()
        val pr = prof.copy(javaPath = "/pj")
        val p = LaunchCommandBuilder(l, HostPlatform.MACOS_ARM64).build(LaunchTarget("fab", pr, acc, LaunchCredentials("tok", "u1", "cid"), "/j", skipLibraryPath = "a/b/1/b-1.jar", joinWorld = "w"))
        // The profile's Java path overrides the target's.
        assertEquals("/pj", p.executable)
        val a = p.arguments
        // The macOS first-thread flag appears only once, although both the builder and the osx
        // rule supply it.
        assertEquals(1, a.count { it == LaunchCommandBuilder.MAC_FIRST_THREAD }); assertFalse("-Dlin" in a)
        assertEquals(listOf("--uuid", "u1", "--accessToken", "tok", "--userType", "msa"), a.subList(a.indexOf("--uuid"), a.indexOf("--userType") + 2))
        // The access token is kept out of toString.
        assertFalse("tok" in p.toString())
        assertEquals(listOf("--quickPlaySingleplayer", "w"), a.takeLast(2))
        // skipLibraryPath drops b-1.jar, and m:o:1 returns because its disallow rule applies only
        // to linux.
        assertEquals(listOf("f/l/2/l-2.jar", "m/o/1/o-1.jar").map { "${l.librariesDir}/$it" } + "${l.versionJar("1.0")}", a[a.indexOf("-cp") + 1].split(":"))
    }

    @Test
    fun `legacy minecraftArguments with resources assets and the server fallback`() {
        ver("old", """{"id":"old","mainClass":"M","assetIndex":{"id":"r"},"minecraftArguments":"--username %{auth_player_name}  --session %{auth_session} --assetsDir %{game_assets}"}""")
        obj("r", "\"map_to_resources\"", "cd34")
        val p = LaunchCommandBuilder(l, HostPlatform.MACOS_X64).build(LaunchTarget("old", prof, acc, javaPath = "/j", joinServer = "h"))
        // Legacy arguments split on any run of spaces. auth_session becomes 0 and game_assets the
        // assets root, and width, height and a server with the default port 25565 are appended.
        assertEquals(listOf("-Xms3072M", "-Xmx4096M", LaunchCommandBuilder.MAC_FIRST_THREAD, "-Dp", "-Djava.library.path=${l.versionsDir}/old/natives",
            "-cp", "${l.versionJar("old")}", "M", "--username", "Steve", "--session", "0", "--assetsDir", "${l.assetsDir}",
            "--width", "1280", "--height", "720", "--server", "h", "--port", "25565"), p.arguments)
        // map_to_resources copies assets into the game directory's resources folder.
        assertEquals("snd", Path.of(prof.gameDir, "resources/d/a.ogg").readText())
    }

    @Test
    fun `a missing parent or a loop in the chain fails`() {
        ver("x", """{"inheritsFrom":"gone"}"""); ver("y", """{"inheritsFrom":"z"}"""); ver("z", """{"inheritsFrom":"y"}""")
        val r = ClasspathResolver(l)
        assertContains(assertFailsWith<IllegalStateException> { r.versionChain("x") }.message!!, "gone")
        // A y-to-z-to-y loop is reported instead of recursing, while an unknown id gives an empty
        // chain.
        assertContains(assertFailsWith<IllegalStateException> { r.versionChain("y") }.message!!, "inherits from itself")
        assertEquals(emptyList(), r.versionChain("nope"))
    }

    @Test
    fun `Maven coordinates map to repository paths`() {
        assertEquals("com/foo/bar/1.0/bar-1.0.jar", ClasspathResolver.coordinateToRepoPath("com.foo:bar:1.0"))
        // A classifier is appended with a dash, and @zip sets the extension. A coordinate with
        // fewer than three parts is rejected.
        assertEquals("com/foo/bar/1.0/bar-1.0-natives-linux.zip", ClasspathResolver.coordinateToRepoPath("com.foo:bar:1.0:natives-linux@zip"))
        assertFailsWith<IllegalArgumentException> { ClasspathResolver.coordinateToRepoPath("com.foo:bar") }
    }
}
