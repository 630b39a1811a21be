package com.talsanix.core.modrinth

/** A concrete released build of a project. */
data class ProjectVersion(
    val id: String,
    val projectId: String,
    val name: String,
    val number: String,
    val gameVersions: List<String>,
    val loaders: List<String>,
    val type: String,
    val published: String,
    val files: List<VersionFile>,
    val dependencies: List<Dependency>,
) {
    /** The file flagged as primary, else the first file. */
    val primaryFile: VersionFile? get() = files.firstOrNull { it.primary } ?: files.firstOrNull()
}
