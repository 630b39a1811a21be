/*
 * Checks ServerFiles, which writes server.properties and eula.txt, and PlayerAdmin, which builds
 * console commands and reads or edits the JSON player lists, against a temporary server folder.
 * Properties are read back through java.util.Properties so that escaping is checked as a
 * Properties reader parses it.
 */
package com.talsanix.core.hosting

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import java.util.UUID
import kotlin.test.*
import org.junit.jupiter.api.io.TempDir

class ServerFilesTest {
    @TempDir lateinit var dir: Path
    private val props get() = dir.resolve("server.properties")
    /**
     * Names from the JSON file behind the given list.
     */
    private fun names(list: PlayerList) = PlayerAdmin.names(dir, list)

    @Test
    fun `server properties keep other lines, force the whitelist offline and cut the motd before escaping it`() {
        // An existing file with a comment, an unrelated key and an old port shows what
        // writeProperties keeps and what it replaces.
        Files.writeString(props, "#kept\ndifficulty=hard\nserver-port=1\n")
        val motd = "a\nb" + "c".repeat(55) + "\\zz"
        ServerFiles.writeProperties(dir, ServerOptions(port = 25570, onlineMode = false, motd = motd, pvp = false))
        val lines = Files.readAllLines(props)
        assertEquals("#kept", lines[0])
        // The old port line is replaced, not duplicated.
        assertEquals(1, lines.count { it.startsWith("server-port=") })
        val p = Properties().apply { Files.newBufferedReader(props).use(::load) }
        assertEquals(listOf("hard", "25570", "false", "true", "true", "false"),
            listOf("difficulty", "server-port", "online-mode", "white-list", "enforce-whitelist", "pvp").map(p::getProperty))
        // 61 characters go in and 59 come back. The newline became a space, the text was cut just
        // after the backslash so zz is gone, and the backslash survives the Properties read, which
        // shows it was escaped after the cut.
        assertEquals("a b" + "c".repeat(55) + "\\", p.getProperty("motd"))
        // offlineMode reads online-mode=false back from the file.
        assertTrue(PlayerAdmin.offlineMode(dir))
    }

    @Test
    fun `the EULA is written only when agreed, and only eula=true counts`() {
        // Declining fails and writes no file.
        assertFailsWith<IllegalArgumentException> { ServerFiles.writeEula(dir, false) }
        assertFalse(ServerFiles.eulaAccepted(dir))
        ServerFiles.writeEula(dir, true)
        assertTrue(ServerFiles.eulaAccepted(dir))
        // Spaces around the equals sign don't count as acceptance.
        Files.writeString(dir.resolve("eula.txt"), "eula = true\n")
        assertFalse(ServerFiles.eulaAccepted(dir))
    }

    @Test
    fun `player admin builds commands for valid names and reads and writes the player lists`() {
        assertEquals(listOf("whitelist add S_1", "whitelist remove S_1", "op S_1", "deop S_1", "kick S_1", "ban S_1", "pardon S_1"),
            PlayerAction.entries.map { PlayerAdmin.command(it, "S_1") })
        // Refused names: an empty name, a space, 17 letters, a non-ASCII letter, and a semicolon.
        for (bad in listOf("", "a b", "x".repeat(17), "é", "a;stop")) assertFailsWith<IllegalArgumentException> { PlayerAdmin.command(PlayerAction.OP, bad) }
        // With no server.properties the server is not offline.
        assertFalse(PlayerAdmin.offlineMode(dir))

        Files.writeString(dir.resolve("ops.json"), """[{"name":"bob"},{"uuid":"u"},{"name":"Alice"}]""")
        Files.writeString(dir.resolve("banned-players.json"), """[{"name":"Griefer"}]""")
        // Entries without a name are skipped and names are sorted ignoring case, so Alice comes
        // before bob. A missing file gives an empty list.
        assertEquals(listOf(listOf("Alice", "bob"), listOf("Griefer"), emptyList()), listOf(PlayerList.OPERATORS, PlayerList.BANNED, PlayerList.WHITELIST).map(::names))
        Files.writeString(dir.resolve("banned-players.json"), "{")
        // A malformed file reads as empty rather than failing.
        assertEquals(emptyList(), names(PlayerList.BANNED))

        assertEquals(UUID.fromString("53909932-f794-33c0-9329-948045a4c1ce"), PlayerAdmin.offlineUuid("steve"))
        Files.writeString(dir.resolve("whitelist.json"), """[{"uuid":"u","name":"Notch"}]""")
        // Names match ignoring case: steve replaces the earlier Steve entry, ALEX removes Alex,
        // and the existing Notch entry stays.
        for ((name, on) in listOf("Steve" to true, "Alex" to true, "steve" to true, "ALEX" to false)) PlayerAdmin.setOfflineWhitelisted(dir, name, on)
        assertEquals(listOf("Notch", "steve"), names(PlayerList.WHITELIST))
        // The entry written for steve carries the UUID that offlineUuid gives for steve.
        assertContains(Files.readString(dir.resolve("whitelist.json")), "53909932-f794-33c0-9329-948045a4c1ce")
    }
}
