package com.talsanix.core.install

import java.nio.file.Path

/**
 * Abstracts the actual byte transfer so callers can be tested with a stub. Implementations write the
 * downloaded content to [targetFile].
 */
interface Downloader {
    fun download(url: String, targetFile: Path)

    /**
     * Downloads while reporting bytes received via [onBytes]. The default delegates to the 2-arg call and
     * reports the final file size once, so implementations that only provide the 2-arg call keep working.
     */
    fun download(url: String, targetFile: Path, onBytes: (Long) -> Unit) {
        // Runs only after the 2-arg download returns, so this reports the final size once;
        // File.length() gives 0 if no file exists.
        download(url, targetFile)
        onBytes(targetFile.toFile().length())
    }
}
