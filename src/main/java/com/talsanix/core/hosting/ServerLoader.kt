package com.talsanix.core.hosting

import kotlinx.serialization.Serializable

/**
 * What the hosted server is running.
 */
@Serializable
enum class ServerLoader { VANILLA, FABRIC }
