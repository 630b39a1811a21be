package com.talsanix.core.activity

import kotlinx.serialization.Serializable

/** One play session. `seconds` is optional and defaults to null. */
@Serializable
data class Session(
  val id: Long,
  val profileId: String,
  val profileName: String,
  val version: String,
  val startedAt: Long,
  val seconds: Long? = null,
)
