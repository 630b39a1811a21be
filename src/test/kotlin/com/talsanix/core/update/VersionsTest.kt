/*
 * Checks how Versions orders version strings and how ManifestLocations classes a location as
 * remote or local.
 */
package com.talsanix.core.update

import kotlin.math.sign
import kotlin.test.*

class VersionsTest {
    @Test
    fun `versions compare by number, then release over suffix`() {
        // Only the sign of the result is compared.
        fun c(a: String, b: String) = Versions.compare(a, b).sign
        // Trailing zeros don't matter, and parts compare as numbers, so 1.10 is above 1.9. A
        // release beats its -rc form, and rc10 sorts below rc2. v2 against 1.0 and 1.2.3.4.5
        // against 1 both count as equal, and surrounding spaces are ignored.
        assertEquals(listOf(0, 1, -1, 1, -1, -1, 0, 0, 1),
            listOf(c("1.2", "1.2.0"), c("1.10", "1.9"), c("0.9.9", "1"), c("1.0.0", "1.0.0-rc1"), c("1.0-rc1", "1.0"),
                c("1.0-rc10", "1.0-rc2"), c("v2", "1.0"), c("1.2.3.4.5", "1"), c(" 2.0 ", "1.9.9")))
    }

    @Test
    fun `manifest locations are remote over http and local on disk or loopback`() {
        assertTrue(ManifestLocations.isRemote(" HTTPS://cdn.example/m.json"))
        assertFalse(ManifestLocations.isRemote("file:///m.json"))
        assertEquals(listOf(true, true, true, false, false, false),
            listOf("/tmp/m.json", "http://LOCALHOST:8080/m", "http://127.0.0.1/m", "https://localhost/m", "http://localhost.evil.example/", "  ")
                .map(ManifestLocations::isLocal))
    }
}
