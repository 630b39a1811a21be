/*
 * Immutable value holding a device code, its user code, verification URI, polling interval and
 * expiry.
 */
package com.talsanix.core.auth

data class DeviceCode(
    val deviceCode: String,
    val userCode: String,
    val verificationUri: String,
    val intervalSeconds: Long,
    val expiresAtMillis: Long,
)
