/*
 * Carries the full details of one Modrinth project as read-only values; equality and copying come
 * from the data class.
 */
package com.talsanix.core.modrinth

data class ProjectDetails(
    val id: String,
    val title: String,
    val description: String,
    val body: String,
    val license: String?,
    val loaders: List<String>,
    val gameVersions: List<String>,
    val categories: List<String>,
    val gallery: List<String>,
    val iconUrl: String?,
    val sourceUrl: String?,
    val pageUrl: String
)
