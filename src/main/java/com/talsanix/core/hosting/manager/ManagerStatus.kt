package com.talsanix.core.hosting.manager

import kotlinx.serialization.Serializable

/** Snapshot of a hosting session's state as reported by the manager. */
@Serializable
data class ManagerStatus(
    val sessionId: String,
    val phase: ServerPhase,
    val ready: Boolean,
    val players: List<String>,
    val port: Int,
    val startedAt: Long,
    val readyAt: Long? = null,
    val nextLine: Int,
    val lines: List<ConsoleLine> = emptyList(),
    val exitCode: Int? = null,
    val clean: Boolean? = null,
    val portInUse: Boolean = false,
    val culprits: List<String> = emptyList(),
    val mapping: PortMappingStatus? = null,
    val startupPercent: Int? = null,
    val lastLine: String? = null,
    val mappingInProgress: Boolean = false,
)
