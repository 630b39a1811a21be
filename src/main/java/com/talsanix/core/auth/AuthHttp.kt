package com.talsanix.core.auth

import java.nio.file.Path

/**
 * Where the sign-in flow's HTTP calls go.
 */
interface AuthHttp {
    fun postForm(url: String, fields: Map<String, String>): HttpResult

    /**
     * bearer defaults to null. The header-taking defaults below call this without a token, so any
     * auth header passed to them is lost.
     */
    fun postJson(url: String, json: String, bearer: String? = null): HttpResult

    fun get(url: String, bearer: String? = null): HttpResult

    /** GET with explicit request headers. The default falls back to plain get() and drops the headers. */
    fun getWithHeaders(url: String, headers: Map<String, String>): HttpResult = get(url)

    /** JSON POST with explicit request headers. The default falls back to plain postJson() and drops
     *  the headers. */
    fun postJsonWithHeaders(url: String, json: String, headers: Map<String, String>): HttpResult =
        postJson(url, json)

    /**
     * Unlike get and postJson, put, delete and multipart always require a bearer token.
     */
    fun putJson(url: String, json: String, bearer: String): HttpResult

    fun delete(url: String, bearer: String): HttpResult

    fun postMultipart(
        url: String,
        bearer: String,
        fields: Map<String, String>,
        file: Path,
    ): HttpResult

    /**
     * Returns nothing, so a failed download can only be reported by throwing.
     */
    fun download(url: String, target: Path)
}
