package com.talsanix.core.content

import java.nio.file.Path

/**
 * MOD ファイルに対して出す警告。
 */
data class ModWarning(
    /** 警告の対象 MOD。 */
    val modFile: Path,
    /** 警告文。 */
    val text: String,
)
