package com.talsanix.core.service

import java.nio.file.Path

/**
 * Verification of the Authenticode signature on a file.
 */
interface AuthenticodeCheck {
  /**
   * Returns a human-readable problem description, or `null` when the file is
   * validly signed with the expected publisher.
   */
  fun problem(file: Path, publisher: String): String?
}
