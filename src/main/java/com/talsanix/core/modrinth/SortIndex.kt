/*
 * Lists the search result sort orders, each pairing an api string with a display label.
 */
package com.talsanix.core.modrinth

/** Sort order for search results. */
enum class SortIndex(val api: String, val label: String) {
    /**
     * Each entry's api value is its own name in lowercase.
     */
    RELEVANCE("relevance", "Relevance"),
    DOWNLOADS("downloads", "Most downloaded"),
    FOLLOWS("follows", "Most followed"),
    UPDATED("updated", "Recently updated"),
    NEWEST("newest", "Newest"),
}
