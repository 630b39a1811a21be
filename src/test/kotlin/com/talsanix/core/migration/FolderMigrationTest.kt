/*
 * Tests that FolderMigration.adopt moves a source folder to a target only when the source exists
 * and the target does not. It also tests that rewritePaths replaces old folder prefixes inside
 * JSON files under a root and returns only the files it changed. Each test builds files under a
 * JUnit temp directory with put, then checks the Outcome value, what exists on disk and the exact
 * file text afterwards.
 */
package com.talsanix.core.migration

import java.nio.file.Path
import kotlin.io.path.*
import kotlin.test.*
import org.junit.jupiter.api.io.TempDir

class FolderMigrationTest {
    @TempDir lateinit var t: Path
    /**
     * Creates the parent folders first, so nested relative paths such as "r/1/2/3/c.json" can be
     * written; returns the written path.
     */
    private fun put(rel: String, text: String) = t.resolve(rel).also { it.parent.createDirectories(); it.writeText(text) }

    @Test
    fun `an install is moved in and its paths rewritten`() {
        // The "dir" value is escaped the way JSON needs it, with each backslash doubled. "o"
        // points at "older", which starts with the same text as "old" but is not inside it, and
        // the assertion below expects it unchanged.
        put("old/profiles.json", """{"dir":"${t.resolve("old/game").toString().replace("\\", "\\\\")}","o":"${t.resolve("older")}"}""")
        val out = FolderMigration.adopt(t.resolve("old"), t.resolve("x/new"))
        assertEquals(FolderMigration.Outcome(t.resolve("x/new"), moved = true), out)
        assertFalse(t.resolve("old").exists())
        // Only files whose text was actually rewritten are returned, here just profiles.json.
        assertEquals(listOf(out.path.resolve("profiles.json")), FolderMigration.rewritePaths(out.path, mapOf(t.resolve("old") to out.path)))
        assertEquals("""{"dir":"${out.path.resolve("game").toString().replace("\\", "\\\\")}","o":"${t.resolve("older")}"}""", out.path.resolve("profiles.json").readText())
    }

    @Test
    fun `an existing target wins and a missing source is left alone`() {
        put("a/f", "a"); put("b/f", "b")
        // When both folders exist the target is returned with moved = false, and the source keeps
        // its content.
        assertEquals(FolderMigration.Outcome(t.resolve("b"), moved = false), FolderMigration.adopt(t.resolve("a"), t.resolve("b")))
        assertEquals("a", t.resolve("a/f").readText())
        // When the source is missing, the target path is still returned, but the folder is not
        // created.
        assertEquals(FolderMigration.Outcome(t.resolve("c"), moved = false), FolderMigration.adopt(t.resolve("none"), t.resolve("c")))
        assertFalse(t.resolve("c").exists())
    }

    @Test
    fun `rewrite doubles backslashes, ignores case and skips listed folders and deep files`() {
        // The JSON text holds the path c:\old\x with escaped backslashes.
        val text = """{"p":"c:\\old\\x"}"""
        // The five files are a top-level json, one under logs, one four levels below r, one five
        // levels below r, and a non-json file.
        val files = listOf("r/a.json", "r/logs/b.json", "r/1/2/3/c.json", "r/1/2/3/4/d.json", "r/e.txt").map { put(it, text) }
        // Only a.json and c.json change, so logs folders, files deeper than c.json and non-.json
        // files are skipped. The mapping key "C:\Old" matches "c:\old" despite the different case.
        assertEquals(setOf(files[0], files[2]), FolderMigration.rewritePaths(t.resolve("r"), mapOf(Path.of("C:\\Old") to Path.of("D:\\N"))).toSet())
        // The replacement is written back with its backslashes doubled again, so the JSON stays
        // valid.
        assertEquals("""{"p":"D:\\N\\x"}""", files[0].readText())
        assertEquals(listOf(text, text, text), listOf(files[1], files[3], files[4]).map { it.readText() })
    }
}
