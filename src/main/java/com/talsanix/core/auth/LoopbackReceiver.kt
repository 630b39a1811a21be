package com.talsanix.core.auth

import java.io.Closeable
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URLDecoder

/**
 * Listens on a loopback port for the browser's OAuth redirect.
 */
class LoopbackReceiver : Closeable {

    /**
     * Port 0 lets the OS choose a free port. Binding to the loopback address keeps the listener
     * off other interfaces.
     */
    private val server = ServerSocket(0, BACKLOG, InetAddress.getLoopbackAddress())

    /** What goes in `redirect_uri`. */
    val redirectUri: String = "http://localhost:${server.localPort}"

    /**
     * Waits for one valid redirect and hands back its `code`. A redirect carrying an error, or a
     * code with the wrong `state`, cancels the flow. Times out rather than hanging forever if the
     * user wanders off.
     */
    fun await(expectedState: String, timeoutMs: Int = DEFAULT_TIMEOUT_MS): String {
        // The timeout applies to each accept() call. A stray request that is answered and ignored
        // therefore restarts the full wait.
        server.soTimeout = timeoutMs
        while (true) {
            val socket = try {
                server.accept()
            } catch (e: SocketTimeoutException) {
                throw AuthException.Cancelled(e)
            } catch (e: SocketException) {
                // close() from another thread lands here as a SocketException.
                throw AuthException.Cancelled(e)
            }
            socket.use { s ->
                s.soTimeout = REQUEST_TIMEOUT_MS
                // Only the request line is read. If the browser closes at once, readLine() returns
                // null, which is treated as an empty request and waited past.
                val request = s.getInputStream().bufferedReader().readLine().orEmpty()
                // GET /?code=..&state=.. HTTP/1.1
                val query = request.substringAfter("GET ").substringBefore(" ")
                    .substringAfter('?', "")
                // For example, "GET /?code=a%2Bb&state=x HTTP/1.1" gives the query
                // "code=a%2Bb&state=x", so code is "a+b".
                val params = parse(query)
                val code = params["code"]
                val error = params["error"]
                // A code with a missing or different state is rejected, so a redirect belonging to
                // another sign-in is never accepted.
                val ok = code != null && params["state"] == expectedState
                // The browser is answered before any return or throw, so the tab always gets a
                // page.
                s.getOutputStream().respond(if (ok) SUCCESS_PAGE else FAILURE_PAGE)
                if (ok) return code
                if (error != null || code != null) {
                    throw AuthException.Cancelled()
                }
                // A GET carrying neither code nor error is not our redirect. Answer it and keep waiting.
            }
        }
    }

    /**
     * Calling this from another thread unblocks a waiting await(), which then throws Cancelled.
     */
    override fun close() = server.close()

    private fun OutputStream.respond(html: String) {
        // toByteArray() encodes as UTF-8, which matches the charset header. Content-Length must
        // count these bytes, not characters.
        val body = html.toByteArray()
        write(
            ("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n" +
                "Content-Length: ${body.size}\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n")
                .toByteArray(),
        )
        write(body)
        flush()
    }

    companion object {
        /**
         * 5 * 60 * 1000 = 300000 ms, which is five minutes.
         */
        private const val DEFAULT_TIMEOUT_MS = 5 * 60 * 1000
        private const val REQUEST_TIMEOUT_MS = 5000
        private const val BACKLOG = 4

        /** Parses an application/x-www-form-urlencoded query, where `+` means space; `URLDecoder`
         *  applies exactly that rule. */
        fun parse(query: String): Map<String, String> =
            query.split('&').filter { '=' in it }.associate {
                // Pieces without '=' were dropped above, so an empty query yields an empty map.
                // When a key repeats, associate keeps the last value.
                URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to
                    URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
            }

        private val SUCCESS_PAGE = page(
            "Signed in to Fireout Client",
            "You can close this tab and return to the launcher.",
        )
        private val FAILURE_PAGE = page(
            "Sign-in didn't finish",
            "Return to Fireout Client and try again.",
        )

        private fun page(title: String, text: String) = """<!doctype html><html><head><meta charset="utf-8"><title>Fireout Client</title><style>
            body{margin:0;height:100vh;display:flex;align-items:center;justify-content:center;background:#101310;
            color:#E5E6DD;font-family:"Segoe UI",system-ui,sans-serif}div{text-align:center}h1{font-weight:600;font-size:22px}
            p{color:#A8B49D}</style></head><body><div><h1>$title</h1><p>$text</p></div></body></html>"""
    }
}
