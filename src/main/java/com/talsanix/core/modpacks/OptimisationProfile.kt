package com.talsanix.core.modpacks

/**
 * The two **Optimisation Profiles** the launcher offers. [PURE_FPS] maximises performance; [QUALITY_OF_LIFE] keeps
 * smooth performance while adding quality-of-life features.
 */
enum class OptimisationProfile(
    /** Stable slug — the basis of [instanceId]. */
    val slug: String,
    /** User-facing name in the launcher. */
    val displayName: String,
    val tagline: String,
) {
    /** `pure-fps` — maximum performance, nothing unnecessary. */
    PURE_FPS("pure-fps", "PURE FPS", "Maximum performance. Nothing unnecessary."),

    /** `fps-quality-of-life` — performance plus quality-of-life features. */
    QUALITY_OF_LIFE("fps-quality-of-life", "FPS + QUALITY OF LIFE", "Smooth performance, with the features you love.");

    /**
     * The instance identifier, derived from [slug] rather than [displayName].
     */
    val instanceId: String get() = "fireout-$slug"

    /**
     * Matching is exact and case-sensitive: "pure-fps" gives PURE_FPS, while "PURE-FPS" or a
     * display name gives null. A null slug always gives null, since every entry has a non-null
     * slug.
     */
    companion object {
        /** The profile whose [slug] matches, or `null` for an unknown slug. */
        fun ofSlug(slug: String?): OptimisationProfile? = entries.firstOrNull { it.slug == slug }
    }
}
