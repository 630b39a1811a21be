/*
 * Checks a remote manifest for a newer launcher, downloads and verifies its MSI, then starts the
 * Windows installer on it. checkForUpdate fetches the manifest over HTTPS, validates it and checks
 * its signature before comparing versions. Its non-null result feeds stageUpdate, whose returned
 * path under the launcher's updates folder is what applyStagedUpdate runs.
 */
package com.talsanix.core.service

import com.talsanix.core.install.Downloader
import com.talsanix.core.update.LauncherUpdateManifest
import com.talsanix.core.update.LauncherUpdateSignatureVerifier
import com.talsanix.core.update.LauncherUpdateSource
import com.talsanix.core.update.Sha256

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class LauncherSelfUpdateService(
    private val updateSource: LauncherUpdateSource,
    private val signatureVerifier: LauncherUpdateSignatureVerifier,
    private val downloader: Downloader
) {
    fun checkForUpdate(
        metadataUrl: String,
        currentVersion: String,
        publicKeyBase64: String
    ): LauncherUpdateManifest? {
        require(metadataUrl.startsWith("https://")) { "Launcher update metadata URL must use HTTPS." }
        val manifest = updateSource.fetch(metadataUrl)
        manifest.validate()
        signatureVerifier.verifyOrThrow(
            manifest,
            publicKeyBase64,
        )
        // Only a strictly newer version yields the manifest; an equal or older version returns
        // null.
        return if (compareVersions(manifest.latestVersion, currentVersion) > 0) manifest else null
    }

    fun stageUpdate(manifest: LauncherUpdateManifest, launcherRoot: Path): Path {
        val updatesDir = launcherRoot.resolve("updates")
        Files.createDirectories(updatesDir)
        val target = updatesDir.resolve("FireoutClient-${manifest.latestVersion}.msi")
        val temp = updatesDir.resolve("FireoutClient-${manifest.latestVersion}.download")
        // Downloads under a .download name, so a file that fails the checksum never gets the .msi
        // name.
        downloader.download(manifest.msiUrl, temp)
        val sha = Sha256.of(temp)
        require(sha.equals(manifest.msiSha256, ignoreCase = true)) {
            "Launcher MSI checksum mismatch. expected=${manifest.msiSha256} actual=$sha"
        }
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        return target
    }

    fun applyStagedUpdate(msiPath: Path) {
        require(Files.exists(msiPath)) { "Staged MSI not found: $msiPath" }
        // Starts msiexec and returns at once without waiting for it to finish.
        ProcessBuilder("msiexec", "/i", msiPath.toString(), "/passive", "/norestart").start()
    }

    /**
     * Compares dot-separated numbers part by part, treating non-numeric and missing parts as 0:
     * 1.10 against 1.9 compares 10 with 9 and is positive, while 1.2 and 1.2.0 are equal.
     */
    private fun compareVersions(left: String, right: String): Int {
        val leftParts = left.split('.').map { it.toIntOrNull() ?: 0 }
        val rightParts = right.split('.').map { it.toIntOrNull() ?: 0 }
        val max = maxOf(leftParts.size, rightParts.size)
        for (i in 0 until max) {
            val l = leftParts.getOrElse(i) { 0 }
            val r = rightParts.getOrElse(i) { 0 }
            if (l != r) return l.compareTo(r)
        }
        return 0
    }
}
