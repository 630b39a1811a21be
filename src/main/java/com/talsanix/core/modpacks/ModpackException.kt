package com.talsanix.core.modpacks

/**
 * Sealed, so a `when` over these subclasses can be exhaustive. Each message is complete
 * user-facing text built here.
 */
sealed class ModpackException(message: String, cause: Throwable? = null) : Exception(message, cause) {

    /** Not enough free disk space; [needed] is the shortfall in bytes. */
    class DiskSpace(needed: Long) : ModpackException(
        "Not enough disk space: ${needed / MB} MB more is needed.",
    )

    /** Something failed its integrity check; the current install is left unchanged. */
    class Integrity(what: String) : ModpackException(
        "$what failed its integrity check, so it wasn't installed. " +
            "Your current files are unchanged. Try again.",
    )

    /** Installing the update failed; the previous version was kept. */
    class InstallFailed(cause: Throwable) : ModpackException(
        "Installing the update failed (${cause.message}). The previous version was kept.",
        cause,
    )

    /** The profile's release is incompatible. */
    class Incompatible(message: String) : ModpackException(message)

    /** Offline with nothing downloaded yet. */
    class NotDownloadedOffline(profile: OptimisationProfile, cause: Throwable?) : ModpackException(
        "${profile.displayName} isn't downloaded yet and the download service can't be reached. " +
            "Check your connection.",
        cause,
    )

    /** The profile has no published release yet. */
    class NotPublished(profile: OptimisationProfile) : ModpackException(
        "${profile.displayName} has no published release yet.",
    )

    private companion object {
        /**
         * Binary megabyte, 1,048,576 bytes. Integer division rounds down, so a 1,572,864-byte
         * shortfall shows as "1 MB" and anything under 1 MB shows as "0 MB".
         */
        const val MB = 1024L * 1024L
    }
}
