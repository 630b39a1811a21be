/*
 * Lists three serializable options for the behaviour applied when a game starts.
 */
package com.talsanix.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class OnGameStart { MINIMIZE, KEEP_OPEN, CLOSE }
