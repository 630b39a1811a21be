/*
 * Declares one method that maps a URL string to a LauncherUpdateManifest.
 */
package com.talsanix.core.update

interface LauncherUpdateSource {
    fun fetch(url: String): LauncherUpdateManifest
}
