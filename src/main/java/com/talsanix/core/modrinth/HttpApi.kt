package com.talsanix.core.modrinth

/** Minimal HTTP surface the installer needs. */
interface HttpApi {
    fun get(url: String): String
    /**
     * jsonBody must already be serialized JSON text.
     */
    fun post(url: String, jsonBody: String): String
}
