package com.talsanix.core.model

import kotlinx.serialization.Serializable

/** Where a [RuntimeInstallation] was detected from. */
@Serializable
enum class RuntimeSource {
    /** Installed and managed by the launcher. */
    MANAGED,
    /** Found in standard OS locations. */
    SYSTEM,
    /** Found via the JAVA_HOME environment variable. */
    JAVA_HOME,
    /** Found via the Windows registry. */
    REGISTRY,
    /** A custom runtime location. */
    CUSTOM,
}
