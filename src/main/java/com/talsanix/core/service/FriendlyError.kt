/*
 * Maps any throwable from a launch into a user-facing title, message and fix action, keeping the
 * outer error's full stack trace as details. `from` flattens the cause chain once, into a list and
 * into one lowercased string of every message, then asks `launcherSpecific` first. If that returns
 * null, an ordered `when` of text and type checks picks the category, and `generic` catches
 * everything else. The private `Kind` carries the chosen wording until it is copied into the
 * result.
 */
package com.talsanix.core.service

import com.talsanix.core.auth.AuthException
import com.talsanix.core.modpacks.ModpackException
import com.talsanix.core.vanilla.DownloadException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Turns a raw launch exception into something the user can act on: a title,
 * a message and a concrete fix action, with the full stack trace kept as
 * details. Recognised problems (offline, full disk, a damaged download, …)
 * get a specific message; anything else gets the generic one.
 */
data class FriendlyError(
    val title: String,
    val message: String,
    val action: FixAction,
    val details: String,
    val repairable: Boolean = false,
) {
    companion object {
        /**
         * Raw messages longer than this are hidden. A 200-character message gets the stock
         * "couldn't be started" text instead.
         */
        private const val MAX_INLINE_MESSAGE = 160

        /**
         * Matched as substrings of the lowercased text, so each phrase must stay lowercase to ever
         * match.
         */
        private val DISK_FULL =
            listOf("not enough space", "no space left", "disk is full")

        fun from(error: Throwable): FriendlyError {
            // Outermost error first, then each cause in turn, ending at the first null cause.
            val chain = generateSequence(error) { it.cause }.toList()
            // Null messages become empty strings. Example: "Install failed" caused by "No space
            // left on device" gives "install failed | no space left on device", which matches
            // `DISK_FULL`.
            val text = chain.joinToString(" | ") { it.message.orEmpty() }.lowercase()

            // The first matching branch wins. A checksum mismatch wrapped in a `DownloadException`
            // is reported as damaged and repairable, because the checksum test comes before the
            // type test.
            val kind = launcherSpecific(chain) ?: when {
                // Signature or key failures mean the update couldn't be verified.
                text.contains("signature") || text.contains("public key") ->
                    Kind(
                        "Update couldn't be verified",
                        "This update couldn't be verified. Please reinstall Fireout Client.",
                        FixAction.REINSTALL,
                    )
                // Any network exception anywhere in the chain counts, even when an outer wrapper
                // has another type.
                chain.any { it is UnknownHostException || it is ConnectException || it is SocketTimeoutException } ->
                    Kind(
                        "Can't reach the download server",
                        "Some game files need downloading. Check your internet connection and try again.",
                        FixAction.RETRY,
                    )
                DISK_FULL.any(text::contains) ->
                    Kind(
                        "Not enough disk space",
                        "Free up some space on your drive, then try again.",
                        FixAction.FREE_DISK_SPACE,
                    )
                text.contains("checksum") || text.contains("corrupted") ->
                    Kind(
                        "A download was damaged",
                        "Something went wrong while downloading. Try again.",
                        FixAction.RETRY,
                        repairable = true,
                    )
                // Only reached when no earlier text match fired, so this covers download failures
                // without checksum or disk wording.
                chain.any { it is DownloadException } ->
                    Kind(
                        "Couldn't download a game file",
                        "The download server didn't send a file the game needs. Try again in a few minutes.",
                        FixAction.RETRY,
                    )
                text.contains("still missing") ->
                    Kind(
                        "Some game files are missing",
                        "Some game files couldn't be set up.",
                        FixAction.RETRY,
                        repairable = true,
                    )
                // Kept last among the specific checks because its word test is loose.
                isJavaStartFailure(chain, text) ->
                    Kind(
                        "Couldn't start Java",
                        "Check the Java path in Settings > Advanced, or clear it to use the built-in one.",
                        FixAction.OPEN_SETTINGS,
                    )
                else -> generic(error)
            }

            // `error.stackTraceToString()` includes the nested causes, so details cover the whole
            // chain.
            return FriendlyError(
                title = kind.title,
                message = kind.message,
                action = kind.action,
                details = error.stackTraceToString(),
                repairable = kind.repairable,
            )
        }

        private data class Kind(
            val title: String,
            val message: String,
            val action: FixAction,
            val repairable: Boolean = false,
        )

        /**
         * Errors thrown by the launcher itself: their message is shown to the
         * user as-is. Modpack errors take precedence over account errors.
         */
        private fun launcherSpecific(chain: List<Throwable>): Kind? {
            /**
             * Uses the outermost `ModpackException`. The `return` inside `let` leaves
             * `launcherSpecific` itself.
             */
            chain.firstOrNull { it is ModpackException }?.let { e ->
                val message = e.message.orEmpty()
                return when (e) {
                    is ModpackException.DiskSpace ->
                        Kind("Not enough disk space", message, FixAction.FREE_DISK_SPACE)
                    else -> Kind("BOOST FPS profile", message, FixAction.RETRY)
                }
            }
            /**
             * Reached only when the chain has no `ModpackException`.
             */
            chain.firstOrNull { it is AuthException }?.let {
                return Kind(
                    "Microsoft account",
                    it.message.orEmpty(),
                    FixAction.OPEN_SETTINGS,
                )
            }
            return null
        }

        /**
         * The two words may appear anywhere, even inside other words. "Cannot run program
         * \"java\"" matches because "cannot" contains "not", provided an `IOException` is also in
         * the chain.
         */
        private fun isJavaStartFailure(chain: List<Throwable>, text: String): Boolean =
            ("java" in text && "not" in text) &&
                chain.any { it is IOException }

        /**
         * Reads only the outer error's message, not the causes'. A null or over-long message falls
         * back to the stock text.
         */
        private fun generic(error: Throwable): Kind =
            Kind(
                title = "Something went wrong",
                message = error.message?.takeIf { it.length <= MAX_INLINE_MESSAGE }
                    ?: "The game couldn't be started.",
                action = FixAction.RETRY,
                repairable = true,
            )
    }
}
