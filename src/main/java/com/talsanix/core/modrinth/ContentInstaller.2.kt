package com.talsanix.core.modrinth

/** Matches a 40-character hexadecimal SHA-1 digest. */
internal val SHA1 = Regex("^[0-9a-fA-F]{40}$")

/** Fabric projects that are treated as standalone rather than installed as regular dependencies. */
internal val STANDALONE_FABRIC_PROJECTS = setOf(
    "fabric-language-kotlin",
    "fabric-loader",
    "fabric-api",
)
