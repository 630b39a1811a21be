/*
 * Returns text downloaded from a URL and keeps a copy under the given file name in the cache
 * directory, so later calls can read the local file instead of downloading again.
 */
package com.talsanix.core.catalog

import com.talsanix.core.install.Downloader

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class CachedText(private val cacheDir: Path, private val downloader: Downloader) {
    fun get(url: String, name: String, refresh: Boolean): String {
        val cached = cacheDir.resolve(name)
        // Unless refresh is requested, an existing cache file is returned without touching the
        // network.
        if (!refresh && Files.isRegularFile(cached)) return Files.readString(cached)
        // On a failed download, fall back to the previously cached copy if there is one.
        return try {
            Files.createDirectories(cacheDir)
            // Downloading to a side file and only then moving it over the cache name keeps a
            // failed or partial download from replacing the cached copy.
            val tmp = cacheDir.resolve("$name.download")
            downloader.download(url, tmp)
            Files.move(tmp, cached, StandardCopyOption.REPLACE_EXISTING)
            Files.readString(cached)
        } catch (error: IOException) {
            if (Files.isRegularFile(cached)) Files.readString(cached) else throw error
        } catch (error: IllegalArgumentException) {
            if (Files.isRegularFile(cached)) Files.readString(cached) else throw error
        }
    }
}
