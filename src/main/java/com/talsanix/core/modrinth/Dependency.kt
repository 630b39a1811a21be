/*
 * Records one dependency entry, whose project and version ids may each be null.
 */
package com.talsanix.core.modrinth

data class Dependency(val projectId: String?, val versionId: String?, val required: Boolean)
