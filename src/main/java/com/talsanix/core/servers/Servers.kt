/*
 * Matches § plus the next character, which is stripped from text.
 */
package com.talsanix.core.servers

internal val FORMAT_CODE = Regex("§.")
