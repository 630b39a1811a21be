/*
 * Serializes a launch request to pretty-printed JSON in a fixed file under the game directory,
 * creating parent folders first, and returns that file's path.
 */
package com.talsanix.core.skin

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.serialization.json.Json

object ClientRequests {
    private val json = Json { prettyPrint = true }

    fun file(gameDir: Path): Path =
        gameDir.resolve("config").resolve("adclient").resolve("launcher-request.json")

    fun write(gameDir: Path, request: ClientLaunchRequest): Path {
        val out = file(gameDir)
        Files.createDirectories(out.parent)
        // writeString replaces any existing file, so only the latest request remains.
        Files.writeString(out, json.encodeToString(ClientLaunchRequest.serializer(), request))
        return out
    }
}
