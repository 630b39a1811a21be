/*
 * Shared fixtures for the hosting tests. They build jar bytes in memory, write minimal worlds, and
 * provide a Downloader that answers from a map. Mem's version and fabric register content under
 * m:/ keys, and installer wires VanillaInstaller, VersionCatalog and ServerInstaller to that same
 * map, so every download in a test resolves against it. Tests can delete entries from files to
 * prove that a later install downloads nothing.
 */
package com.talsanix.core.hosting

import com.talsanix.core.catalog.CachedText
import com.talsanix.core.catalog.CatalogUrls
import com.talsanix.core.catalog.VersionCatalog
import com.talsanix.core.install.Downloader
import com.talsanix.core.launch.MinecraftLayout
import com.talsanix.core.nbt.Nbt
import com.talsanix.core.vanilla.VanillaInstaller
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * A ByteArray value is written as is; any other value is written as the bytes of its toString. use
 * closes the zip stream before toByteArray, so the archive is complete.
 */
internal fun zip(vararg entries: Pair<String, Any>): ByteArray = ByteArrayOutputStream().also { b ->
    ZipOutputStream(b).use { z ->
        entries.forEach { (n, v) -> z.putNextEntry(ZipEntry(n)); z.write(v as? ByteArray ?: v.toString().toByteArray()) }
    }
}.toByteArray()

/**
 * A jar holding only a manifest with a main class. As a getter, it builds a new array on each use.
 */
internal val runnable get() = zip("META-INF/MANIFEST.MF" to "Manifest-Version: 1.0\nMain-Class: a.Main\n")

/**
 * fmj is spliced right after the id, so it must start with a comma. For example, mod("cl",
 * ",\"environment\":\"client\"") gives {"id":"cl","environment":"client"}.
 */
internal fun mod(id: String, fmj: String = "", vararg more: Pair<String, Any>) =
    zip("fabric.mod.json" to """{"id":"$id"$fmj}""", *more)

/**
 * File names in dir that end in .jar, as a set; other files are ignored.
 */
internal fun jars(dir: Path) = Files.list(dir).use { s -> s.map { it.fileName.toString() }.filter { it.endsWith(".jar") }.toList().toSet() }

/**
 * Lowercase hex, two digits per byte, 40 characters.
 */
internal fun sha1(b: ByteArray) = MessageDigest.getInstance("SHA-1").digest(b).joinToString("") { "%02x".format(it) }

/**
 * Writes a gzipped level.dat holding Data.LevelName plus one region file, then returns dir.
 */
internal fun world(dir: Path, name: String = "My World"): Path = dir.also {
    Files.createDirectories(it)
    Nbt.write(it.resolve("level.dat"), mapOf("Data" to mapOf("LevelName" to name)), true)
    Files.writeString(it.resolve("r.0.0.mca"), "region")
}

/** Mojang's version list, version jsons and server jars, and Fabric's meta, served from memory. */
internal class Mem(private val tmp: Path) : Downloader {
    /**
     * Public, so tests can remove entries to check that nothing is downloaded again.
     */
    val files = mutableMapOf<String, ByteArray>()
    /**
     * Entries build up across calls, and each call rewrites m:/versions to list every version
     * added so far.
     */
    private val ids = mutableListOf<String>()

    override fun download(url: String, targetFile: Path) {
        // A URL missing from files fails with IOException.
        Files.write(targetFile, files[url] ?: throw IOException("404 $url"))
    }

    /**
     * sha defaults to the jar's real SHA-1; passing any other value makes the checksum check fail.
     */
    fun version(id: String, jar: ByteArray, java: String? = null, sha: String = sha1(jar)) = apply {
        val j = java?.let { """"javaVersion":{"component":"$it"},""" } ?: ""
        val v = """{"id":"$id",$j"downloads":{"server":{"url":"m:/$id.jar","sha1":"$sha","size":${jar.size}}}}""".toByteArray()
        files["m:/$id.jar"] = jar
        files["m:/$id.json"] = v
        // The version list records the SHA-1 of the version JSON itself.
        ids += """{"id":"$id","url":"m:/$id.json","sha1":"${sha1(v)}"}"""
        files["m:/versions"] = """{"versions":[${ids.joinToString(",")}]}""".toByteArray()
    }

    fun fabric(game: String) = apply {
        // Each list has a newer unstable entry before an older stable one. Only 0.16.9 and 1.0.1
        // have a server jar, so only the stable choice can install.
        files["m:/fabric/loader"] = """[{"version":"0.17.0","stable":false},{"version":"0.16.9","stable":true}]""".toByteArray()
        files["m:/fabric/installer"] = """[{"version":"1.1.0","stable":false},{"version":"1.0.1","stable":true}]""".toByteArray()
        files["m:/fabric/loader/$game/0.16.9/1.0.1/server/jar"] = runnable
    }

    /**
     * Each call builds a new installer over the same Mem, with its catalog cache under tmp/cache.
     */
    fun installer(): ServerInstaller {
        val urls = CatalogUrls(fabricLoaders = "m:/fabric/loader")
        val vanilla = VanillaInstaller(MinecraftLayout(tmp.resolve("mc")), this, versionManifestUrl = "m:/versions", log = {})
        return ServerInstaller(this, vanilla, VersionCatalog(CachedText(tmp.resolve("cache"), this), urls), urls, log = {})
    }
}
