package com.talsanix.core.modpacks

/** Progress of a modpack update: the current stage and the bytes handled so far. */
data class ModpackProgress(
    val stage: ModpackStage,
    val bytesDone: Long = 0,
    val bytesTotal: Long = 0,
)
