/*
 * Holds one preset memory choice, a display label with megabytes, which SystemInfo.memoryOptions
 * filters against the safe maximum.
 */
package com.talsanix.core.system

data class MemoryOption(
    val label: String,
    val megabytes: Int,
)
