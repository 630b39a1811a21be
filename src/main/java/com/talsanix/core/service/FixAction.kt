package com.talsanix.core.service

/** Remediation actions offered for user-fixable failures. */
enum class FixAction {
  /**
   * Reordering these constants changes their ordinals and the order of values().
   */
  RETRY,
  FREE_DISK_SPACE,
  OPEN_SETTINGS,
  REINSTALL,
}
