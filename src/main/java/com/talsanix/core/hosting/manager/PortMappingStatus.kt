package com.talsanix.core.hosting.manager

import kotlinx.serialization.Serializable

/**
 * State of the hosting port mapping.
 */
@Serializable
data class PortMappingStatus(
    /** The mapping method in use, if any. */
    val method: String? = null,
    val externalIp: String? = null,
    val externalPort: Int? = null,
    /** Description of why mapping failed, if it did. */
    val problem: String? = null
)
