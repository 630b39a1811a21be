package com.talsanix.core.vanilla

import java.io.IOException

/**
 * A game file that couldn't be fetched: the server failed to send it, or what it sent didn't
 * match the expected size or checksum (the message then says "checksum").
 */
class DownloadException(message: String, cause: Throwable? = null) : IOException(message, cause)
