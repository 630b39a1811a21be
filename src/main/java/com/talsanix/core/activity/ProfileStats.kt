package com.talsanix.core.activity

/** Aggregated stats for one profile. */
data class ProfileStats(
  val profileId: String,
  val profileName: String,
  val version: String,
  val lastPlayed: Long,
  val launches: Int,
  val seconds: Long,
)
