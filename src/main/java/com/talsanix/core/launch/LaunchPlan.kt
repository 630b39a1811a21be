package com.talsanix.core.launch

/**
 * Everything needed to spawn the game process, as plain data.
 */
data class LaunchPlan(
    val executable: String,
    val arguments: List<String>,
    val workingDirectory: String,
    val environment: Map<String, String> = emptyMap(),
    /** Path to write the game's output to, or null. */
    val outputFile: String? = null,
) {
    /**
     * Lists every field, arguments and environment included, with the session's access token
     * (the value after `--accessToken`, or a `token:` session) redacted.
     */
    override fun toString(): String =
        "LaunchPlan(executable=$executable, arguments=${arguments.mapIndexed { i, a ->
            if (a.startsWith("token:") || arguments.getOrNull(i - 1) == "--accessToken") "<redacted>" else a
        }}, " +
            "workingDirectory=$workingDirectory, environment=$environment, outputFile=$outputFile)"
}
