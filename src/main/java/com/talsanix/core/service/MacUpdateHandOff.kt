package com.talsanix.core.service

import java.nio.file.Path
import java.time.Instant

/** Opens a staged macOS `.dmg`. */
fun interface MacUpdateHandOff {
    fun open(dmg: Path): Process

    companion object {
        /**
         * Stamp is epoch seconds in hex, zero-padded to eight digits: 255 gives "000000ff".
         */
        val SYSTEM = MacUpdateHandOff { dmg ->
            val stamp = "%08x".format(Instant.now().epochSecond)
            // Best effort: tag the image with a quarantine attribute; failures are ignored.
            runCatching {
                ProcessBuilder(
                    "/usr/bin/xattr",
                    "-w",
                    "com.apple.quarantine",
                    "0081;$stamp;Fireout Client;",
                    dmg.toString(),
                ).redirectErrorStream(true).start().waitFor()
            }
            // Opens the image whether or not tagging succeeded; the caller gets this process.
            ProcessBuilder("/usr/bin/open", dmg.toString()).start()
        }
    }
}
