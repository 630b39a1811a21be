/*
 * Checks how InstallStatus decides which manifest artifacts need installing. outdatedArtifacts
 * compares install records with the manifest using a supplied file-exists test, and outdatedIn
 * hashes the files actually on disk.
 */
package com.talsanix.core.install

import com.talsanix.core.model.InstalledComponent
import com.talsanix.core.update.ClientBuildManifest
import com.talsanix.core.update.ComponentArtifact
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertEquals

class InstallStatusTest {
    @TempDir lateinit var dir: Path
    private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun art(id: String) = ComponentArtifact(id, "1", "https://cdn.example/$id", sha(id), "mods/$id.jar")
    private fun manifest(vararg ids: String) =
        ClientBuildManifest(1, "b1", "1.21", "0.16", JsonObject(emptyMap()), ids.map(::art), "2025-01-01", signature = "s")

    @Test
    fun `outdated artifacts are those not recorded fresh with their file present`() {
        // Hashes are recorded in upper case here, so fresh only counts as current if the
        // comparison ignores case.
        fun rec(id: String, v: String = "1", sha: String = sha(id).uppercase()) = InstalledComponent(id, v, "/i/$id", sha, "t")
        val installed = listOf(rec("fresh"), rec("ver", v = "0"), rec("hash", sha = sha("x")), rec("gone"),
            rec("dup", v = "0"), rec("dup"), rec("late"), rec("late", v = "0"))
        val m = manifest("fresh", "ver", "hash", "gone", "none", "dup", "late")
        // Results follow manifest order. For dup and late the later record decides, and gone fails
        // only the file check.
        assertEquals(listOf("ver", "hash", "gone", "none", "late"),
            InstallStatus.outdatedArtifacts(m, installed) { it != Path.of("/i/gone") }.map { it.componentId })
    }

    @Test
    fun `outdatedIn keys off the bytes on disk`() {
        Files.createDirectories(dir.resolve("mods/dir.jar"))
        Files.writeString(dir.resolve("mods/ok.jar"), "ok")
        Files.writeString(dir.resolve("mods/bad.jar"), "changed")
        // A directory at the jar's path is outdated, just like a changed or missing file.
        assertEquals(listOf("bad", "dir", "none"),
            InstallStatus.outdatedIn(manifest("ok", "bad", "dir", "none"), dir).map { it.componentId })
    }
}
