package com.talsanix.core.modrinth

/** One page of search results + the total match count. */
data class SearchPage(
    val hits: List<ProjectHit>,
    val total: Int,
)
