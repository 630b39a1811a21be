/*
 * Carries one search result's summary as read-only values; equality and copying come from the data
 * class.
 */
package com.talsanix.core.modrinth

data class ProjectHit(
    val id: String,
    val slug: String,
    val title: String,
    val description: String,
    val author: String,
    val iconUrl: String?,
    val categories: List<String>,
    val gameVersions: List<String>,
    val downloads: Long,
    val follows: Long,
    val updated: String,
    val imageUrl: String?
)
