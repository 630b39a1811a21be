/*
 * Lifecycle phases of the managed server, serializable through kotlinx.serialization.
 */
package com.talsanix.core.hosting.manager

import kotlinx.serialization.Serializable

@Serializable
enum class ServerPhase { STARTING, RUNNING, STOPPING, STOPPED }
