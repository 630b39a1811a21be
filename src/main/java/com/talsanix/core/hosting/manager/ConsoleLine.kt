/*
 * Pairs one line of console text with its index, serializable via kotlinx.serialization.
 */
package com.talsanix.core.hosting.manager

import kotlinx.serialization.Serializable

@Serializable
data class ConsoleLine(val index: Int, val text: String)
