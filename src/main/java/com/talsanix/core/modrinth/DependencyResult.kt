package com.talsanix.core.modrinth

/** Outcome of dependency resolution: the files that were installed and the dependencies that could not be found or installed. */
data class DependencyResult(
    val installed: List<InstalledFile>,
    val notFound: List<String>,
)
