package com.talsanix.core.hosting.manager

import kotlinx.serialization.Serializable

/** Published by the manager for whoever started it. */
@Serializable
data class ManagerInfo(val port: Int, val token: String, val pid: Long, val sessionId: String)
