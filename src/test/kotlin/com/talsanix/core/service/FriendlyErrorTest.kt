/*
 * Checks how FriendlyError.from maps an exception and its cause chain to a title, a message, a
 * FixAction and a repairable flag. Branches are tried in a fixed order, and the first match wins
 * even when a later branch would also match. Details keep the technical text while the message
 * stays short. Unmatched errors fall back to a generic entry whose message is the exception's own
 * unless that is too long.
 */
package com.talsanix.core.service

import com.talsanix.core.auth.AuthException
import com.talsanix.core.modpacks.ModpackException
import com.talsanix.core.service.FixAction.*
import com.talsanix.core.vanilla.DownloadException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.test.*

class FriendlyErrorTest {
    @Test
    fun `a wrapped modpack error shows its own message`() {
        // The modpack error is found as a cause, and its own message replaces the wrapper's.
        val e = FriendlyError.from(RuntimeException("boom", ModpackException.Incompatible("Needs 1.21")))
        assertEquals(FriendlyError("BOOST FPS profile", "Needs 1.21", RETRY, e.details), e)
        assertTrue("Needs 1.21" in e.details)
    }

    @Test
    fun `the first matching branch wins`() {
        // Compares title, action and repairable together; the exception text labels any mismatch.
        fun check(e: Throwable, title: String, action: FixAction, repairable: Boolean = false) =
            with(FriendlyError.from(e)) { assertEquals(Triple(title, action, repairable), Triple(this.title, this.action, this.repairable), "$e") }
        // A disk-space cause wins over the outer sign-in error.
        check(AuthException.SignInAgain(ModpackException.DiskSpace(3L shl 20)), "Not enough disk space", FREE_DISK_SPACE)
        check(AuthException.NoGame(), "Microsoft account", OPEN_SETTINGS)
        // The signature text wins over the unknown-host cause.
        check(IOException("Bad signature", UnknownHostException("h")), "Update couldn't be verified", REINSTALL)
        // The timeout cause wins over the "No space left" text.
        check(IOException("No space left", SocketTimeoutException()), "Can't reach the download server", RETRY)
        // Disk-full text in a cause wins over the word "checksum".
        check(DownloadException("x", IOException("Disk is full; checksum")), "Not enough disk space", FREE_DISK_SPACE)
        check(DownloadException("Checksum mismatch"), "A download was damaged", RETRY, true)
        check(DownloadException("HTTP 404"), "Couldn't download a game file", RETRY)
        check(IllegalStateException("2 files still missing"), "Some game files are missing", RETRY, true)
        // "Cannot run program" in a cause points to Java, while "java not found" alone falls to
        // the generic branch.
        check(RuntimeException("start", IOException("Cannot run program \"java\"")), "Couldn't start Java", OPEN_SETTINGS)
        check(RuntimeException("java not found"), "Something went wrong", RETRY, true)
        assertEquals("java not found", FriendlyError.from(RuntimeException("java not found")).message)
        // A 161-character message is replaced by a fixed sentence.
        assertEquals("The game couldn't be started.", FriendlyError.from(RuntimeException("x".repeat(161))).message)
        // 3L shl 20 is 3 145 728 bytes, shown as 3 MB.
        assertEquals("Not enough disk space: 3 MB more is needed.", FriendlyError.from(ModpackException.DiskSpace(3L shl 20)).message)
    }
}
