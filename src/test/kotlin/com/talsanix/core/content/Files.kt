/*
 * Shared test helpers for the content tests: zip bytes built in memory and files written with
 * their parent folders created. Content is a ByteArray written as is; anything else is written via
 * toString. The Path helpers return the path so calls chain.
 */
package com.talsanix.core.content

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Zip bytes of name to content (a String or a ByteArray). */
internal fun zipOf(vararg e: Pair<String, Any>): ByteArray = ByteArrayOutputStream().also { b ->
    ZipOutputStream(b).use { z ->
        e.forEach { (n, c) -> z.putNextEntry(ZipEntry(n)); z.write(c as? ByteArray ?: c.toString().toByteArray()) }
    }
}.toByteArray()

internal fun Path.zip(vararg e: Pair<String, Any>): Path = put(zipOf(*e))

internal fun Path.put(c: Any): Path = also {
    Files.createDirectories(parent)
    if (c is ByteArray) Files.write(this, c) else Files.writeString(this, c.toString())
}

internal fun Path.text(): String = Files.readString(this)

/**
 * Strips all whitespace, so JSON compares regardless of formatting.
 */
internal fun Path.flat(): String = text().replace(Regex("\\s"), "")
