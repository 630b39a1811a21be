package com.talsanix.core.system

import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path

object SystemInfo {
    private const val MB = 1024L * 1024L

    /** Offered as the default option. */
    private const val RECOMMENDED_MB = 4096

    /** Lowest allocation offered. */
    private const val LOW_MB = 3072

    /** High allocation option. */
    private const val HIGH_MB = 6144

    /** Granularity for memory settings. */
    const val MEMORY_STEP_MB = 512

    /** RAM kept back for the OS and desktop. */
    private const val RESERVED_FOR_SYSTEM_MB = 2048

    /** Total physical RAM, or null when it could not be read. */
    fun totalMemoryMb(): Long? {
        val os = ManagementFactory.getOperatingSystemMXBean()
                // Null when the platform bean lacks the com.sun extension.
                as? com.sun.management.OperatingSystemMXBean ?: return null
        return os.totalMemorySize / MB
    }

    /** Free space on the volume holding [path], or null when it could not be read. */
    fun freeDiskMb(path: Path): Long? {
        return try {
            var probe = path.toAbsolutePath()
            // Walks up to the nearest existing ancestor, since the target folder may not exist
            // yet; null if none does.
            while (!Files.exists(probe)) probe = probe.parent ?: return null
            Files.getFileStore(probe).usableSpace / MB
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Largest allocation that leaves [RESERVED_FOR_SYSTEM_MB] for the OS and
     * desktop, rounded down to [MEMORY_STEP_MB]. Never below [LOW_MB].
     * Returns [HIGH_MB] when RAM cannot be measured.
     */
    fun safeMaxMemoryMb(totalMb: Long?): Int {
        if (totalMb == null) return HIGH_MB
        // Example: 16000 total leaves 13952, rounded down to 13824; 4096 total leaves 2048, raised
        // to 3072.
        val usable = (totalMb - RESERVED_FOR_SYSTEM_MB).coerceAtLeast(LOW_MB.toLong())
        val rounded = (usable / MEMORY_STEP_MB) * MEMORY_STEP_MB
        return rounded.toInt().coerceAtLeast(LOW_MB)
    }

    /** The preset allocation levels that fit within [safeMaxMemoryMb]. */
    fun memoryOptions(totalMb: Long?): List<MemoryOption> {
        // Low always survives the filter because max is at least LOW_MB; unknown RAM keeps all
        // three.
        val max = safeMaxMemoryMb(totalMb)
        return listOf(
            MemoryOption("Recommended", RECOMMENDED_MB),
            MemoryOption("Low", LOW_MB),
            MemoryOption("High", HIGH_MB),
        ).filter { it.megabytes <= max }
    }
}
