package com.talsanix.core.model

import kotlinx.serialization.Serializable

/**
 * Represents a detected or managed Java Runtime installation.
 */
@Serializable
data class RuntimeInstallation(
    /** Unique identifier of this runtime. */
    val id: String,
    /** Filesystem path of this runtime. */
    val path: String,
    /** Version string of this runtime. */
    val version: String,
    /** Vendor name of this runtime. */
    val vendor: String,
    /** Whether this runtime is 64-bit. */
    val is64Bit: Boolean,
    /** Where this runtime was detected from. */
    val source: RuntimeSource,
)
