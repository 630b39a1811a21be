package com.talsanix.core.auth

/**
 * One round-trip's outcome. The body is returned whatever the status code.
 */
data class HttpResult(val code: Int, val body: String) {
    /**
     * Any 2xx counts as success. For example, 204 with an empty body is ok.
     */
    val ok: Boolean get() = code in OK_RANGE

    private companion object {
        val OK_RANGE = 200..299
    }
}
