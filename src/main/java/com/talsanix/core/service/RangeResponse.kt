package com.talsanix.core.service

import java.io.InputStream

/**
 * A ranged response.
 *
 * @param status the HTTP status: 200 = the server sent the full file,
 *   206 = partial content starting where requested.
 * @param contentRange the Content-Range header of the response, if any.
 * @param body stream of the returned bytes.
 * @param onClose caller-registered teardown, run after the body is closed.
 */
class RangeResponse(
    val status: Int,
    val contentRange: String?,
    val body: InputStream,
    private val onClose: () -> Unit = {},
) : AutoCloseable {
    override fun close() {
        // Errors from closing the body are swallowed so onClose always runs; errors thrown by
        // onClose itself propagate.
        runCatching { body.close() }
        onClose()
    }
}
