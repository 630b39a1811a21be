/*
 * Checks that ClientRequests.write stores a ClientLaunchRequest as four-space-indented JSON at
 * config/adclient/launcher-request.json under the game directory and returns that path. A later
 * write replaces the file, and a request without a preset writes {}.
 */
package com.talsanix.core.skin

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class ClientRequestsTest {
    @Test
    fun `the latest launch request is written where the client reads it`(@TempDir game: Path) {
        val out = ClientRequests.write(game, ClientLaunchRequest("balanced"))
        assertEquals(game.resolve("config/adclient/launcher-request.json"), out)
        assertEquals("{\n    \"performancePreset\": \"balanced\"\n}", Files.readString(out))
        ClientRequests.write(game, ClientLaunchRequest())
        assertEquals("{}", Files.readString(out))
    }
}
