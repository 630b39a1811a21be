/*
 * Checks SystemInfo. safeMaxMemoryMb gives 6144 for unknown memory and 13824 for 16000, and small
 * totals never go below 3072. memoryOptions leaves out choices above the safe maximum, down to a
 * single 3072 option.
 */
package com.talsanix.core.system

import kotlin.test.*

class SystemInfoTest {
    @Test
    fun `memory options fit under the safe maximum`() {
        assertEquals(listOf(6144, 13824, 3072, 3072), listOf(null, 16000L, 4096L, 1L).map(SystemInfo::safeMaxMemoryMb))
        assertEquals(listOf("Recommended", "Low", "High"), SystemInfo.memoryOptions(null).map { it.label })
        assertEquals(listOf("Recommended", "Low"), SystemInfo.memoryOptions(8000).map { it.label })
        assertEquals(listOf(3072), SystemInfo.memoryOptions(6000).map { it.megabytes })
    }
}
