/*
 * Runs a real LoopbackReceiver. A background future waits for the redirect while the test sends
 * plain HTTP requests to the port in its redirectUri. This covers decoding, state checking,
 * timeouts and closing. The last test checks Pkce challenges.
 */
package com.talsanix.core.auth

import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

class LoopbackReceiverTest {
    /**
     * Runs await with state "st8" on the common pool, so the test thread stays free to send the
     * redirect.
     */
    private fun LoopbackReceiver.waiting(timeoutMs: Int = 10_000) =
        CompletableFuture.supplyAsync { await("st8", timeoutMs) }

    /**
     * Takes the port as the text after the last ':' of redirectUri and returns the response body.
     */
    private fun LoopbackReceiver.send(path: String) =
        URI("http://127.0.0.1:${redirectUri.substringAfterLast(':')}$path").toURL().readText()

    /**
     * get wraps the failure in an ExecutionException, so the check is on its cause.
     */
    private fun <T> CompletableFuture<T>.cancelled() {
        val e = assertFailsWith<ExecutionException> { get(10, TimeUnit.SECONDS) }
        assertIs<AuthException.Cancelled>(e.cause)
    }

    @Test
    fun `the redirect with the right state hands back the decoded code`() = LoopbackReceiver().use { r ->
        val code = r.waiting()
        // A request with no code gets the "didn't finish" page, and the wait goes on: the next
        // request still delivers the code.
        assertTrue("didn't finish" in r.send("/favicon.ico"))
        // "%2B" decodes to '+' and '+' decodes to a space, giving "a+b c".
        assertTrue("Signed in to" in r.send("/?code=a%2Bb+c&state=st8"))
        assertEquals("a+b c", code.get(10, TimeUnit.SECONDS))
    }

    @Test
    fun `a wrong state, an error, a timeout or close cancel`() {
        // The three cases are a state mismatch, a missing state, and an error parameter even with
        // the right state.
        for (path in listOf("/?code=x&state=other", "/?code=x", "/?error=access_denied&state=st8")) {
            LoopbackReceiver().use { r ->
                val f = r.waiting()
                assertTrue("didn't finish" in r.send(path))
                f.cancelled()
            }
        }
        // With a 50 ms timeout and no request, the wait ends cancelled.
        LoopbackReceiver().use { r -> r.waiting(50).cancelled() }
        LoopbackReceiver().use { r ->
            val f = r.waiting()
            r.send("/")
            // Closing the receiver while await is pending cancels the wait.
            r.close()
            f.cancelled()
        }
    }

    @Test
    fun `the PKCE challenge is the unpadded url-safe SHA-256 of the verifier`() {
        // computed with Python: urlsafe_b64encode(sha256(verifier)).rstrip("=")
        assertEquals("ESvXuZCi8KjdUICqbhM2WaYnWmB_hiSzVC7RvpGAC5c",
            Pkce.of("dBjftJeZ4CVP-mB92K27uhbUJU9p1r_wW1gFWFOEjXk").challenge)
        val p = Pkce.create()
        assertEquals(64, p.verifier.length)
        // create makes a verifier whose challenge matches what of computes from it.
        assertEquals(Pkce.of(p.verifier).challenge, p.challenge)
    }
}
