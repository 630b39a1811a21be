package com.talsanix.core.service

/**
 * Opens a byte range of a remote file at the HTTP layer, so a resumable
 * download can ask the server for only the missing tail.
 *
 * The caller releases the connection via [RangeResponse.close].
 */
fun interface RangeFetcher {
    /** Open [url] starting at byte [fromByte] (0 = whole file). */
    fun open(url: String, fromByte: Long): RangeResponse
}
