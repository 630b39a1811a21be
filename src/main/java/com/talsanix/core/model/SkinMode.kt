package com.talsanix.core.model

import kotlinx.serialization.Serializable

/** Skin selection mode. */
@Serializable
enum class SkinMode {
    /** Use the default skin. */
    DEFAULT,

    /** Use a custom skin. */
    CUSTOM,
}
