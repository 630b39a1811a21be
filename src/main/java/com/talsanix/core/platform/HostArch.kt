/*
 * CPU architectures the platform code tells apart; OTHER covers any unrecognized os.arch value.
 */
package com.talsanix.core.platform

enum class HostArch { X64, ARM64, OTHER }
