package com.talsanix.core.launch

/** Spawns the game. Abstracted so callers can be unit-tested without a real JVM. */
interface GameProcessRunner {
    /**
     * Starts the game for [plan] and returns the live [Process] handle. Output lines are delivered to
     * [onOutputLine].
     */
    fun start(plan: LaunchPlan, onOutputLine: (String) -> Unit): Process
}
