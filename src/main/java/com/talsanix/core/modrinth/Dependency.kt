package com.talsanix.core.modrinth

// ── Dependencies ──

data class Dependency(val projectId: String?, val versionId: String?, val required: Boolean)
