/*
 * Operating systems the platform code tells apart; detection treats any unrecognized os.name as
 * LINUX.
 */
package com.talsanix.core.platform

enum class HostOs { WINDOWS, MACOS, LINUX }
