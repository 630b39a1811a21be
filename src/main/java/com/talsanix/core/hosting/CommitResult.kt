/*
 * Outcome of a commit: either a committed world path paired with a previous path, or a refusal
 * carrying its reason.
 */
package com.talsanix.core.hosting

import java.nio.file.Path

sealed interface CommitResult {
    data class Committed(val world: Path, val previous: Path) : CommitResult
    data class Refused(val reason: String) : CommitResult
}
