package com.talsanix.core.service

data class PlayProgress(
    val step: PlayStep,
    val bytesDone: Long = 0L,
    val bytesTotal: Long = 0L,
    /** Whether files are being repaired. */
    val repairing: Boolean = false,
    /** What is currently being installed, if anything. */
    val installing: String? = null,
    /** Free-form status text. */
    val label: String? = null,
) {
    /**
     * Null unless downloading with a positive total; clamped to 0..1, so 150 of 100 gives 1.
     */
    val fraction: Float?
        get() = if (step == PlayStep.DOWNLOADING && bytesTotal > 0) {
            (bytesDone.toFloat() / bytesTotal).coerceIn(0f, 1f)
        } else null
}
