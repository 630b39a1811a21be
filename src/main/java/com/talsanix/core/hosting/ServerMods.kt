package com.talsanix.core.hosting

import com.talsanix.core.content.VersionRange
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Decides which of a pack's mods a server needs, from Fabric's own metadata
 * (`fabric.mod.json`, nested jars included).
 *
 * For mods not declared client-only, the classes named as `main` and
 * `server` entrypoints are also scanned for references to client-only
 * Minecraft code.
 */
object ServerMods {

    private val json = Json { ignoreUnknownKeys = true }

    /** Ids the server always has, whatever mods are copied to it. */
    private val BUILT_IN = setOf("minecraft", "java", "fabricloader", "fabric-loader", "mixinextras")

    /** How many levels of jar-in-jar are read for metadata. */
    private const val MAX_NESTING = 3

    fun classify(
        modsDir: Path,
        minecraftVersion: String,
        excluded: Map<String, String> = emptyMap(),
    ): List<ClassifiedMod> {
        // The list is sorted by lowercase file name so the result order does not depend on the
        // file system's listing order.
        val jars =
            if (!Files.isDirectory(modsDir)) {
                emptyList()
            } else {
                Files.list(modsDir).use { s ->
                    s.filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".jar") }.toList()
                }
            }.sortedBy { it.fileName.toString().lowercase() }

        // Any failure while reading a jar, including a broken zip, bad JSON or a failed entrypoint
        // scan, leaves null here, so the jar is reported as NOT_FABRIC rather than stopping the
        // whole classification.
        val read = jars.map { it to runCatching { readMeta(it) }.getOrNull() }

        var result = read.map { (file, m) -> firstPass(file, m, minecraftVersion, excluded) }

        // Resolve `depends` to a fixpoint: a mod that depends on a mod that
        // dropped off the server has to drop off too.
        var changed: Boolean
        // Each pass can only change mods that are on the server, so the loop ends. Dropping a mod
        // can remove ids that others depend on, which is why another pass follows.
        do {
            val serverIds =
                result
                    .filter { it.onServer }
                    .flatMap { mod -> read.first { it.first == mod.file }.second?.provides.orEmpty() }
                    .toSet() + BUILT_IN
            val next =
                result.map { mod ->
                    val missing =
                        read.first { it.first == mod.file }.second?.depends.orEmpty().filterNot(serverIds::contains)
                    if (mod.onServer && missing.isNotEmpty()) {
                        mod.copy(
                            side = ModSide.MISSING_DEPENDENCY,
                            reason = "Needs ${missing.joinToString()}, which the server won't have.",
                        )
                    } else {
                        mod
                    }
                }
            changed = next != result
            result = next
        } while (changed)

        return result
    }

    /**
     * Copies the server-needed mods into [serverMods] and removes any we
     * copied previously but no longer want, driven by a list we wrote
     * ourselves so we never delete something we didn't put there.
     */
    fun sync(
        mods: List<ClassifiedMod>,
        serverMods: Path,
    ): List<Path> {
        Files.createDirectories(serverMods)
        val record = serverMods.resolve(RECORD)
        val previous =
            if (Files.isRegularFile(record)) {
                Files.readAllLines(record).filter(String::isNotBlank).toSet()
            } else {
                emptySet()
            }

        val wanted = mods.filter { it.onServer }
        val wantedNames = wanted.map { it.file.fileName.toString() }.toSet()

        // Only names from our own record are deleted, so jars placed there by hand survive.
        // Deletion runs before copying, which keeps a still-wanted name from being removed.
        previous.minus(wantedNames).forEach { Files.deleteIfExists(serverMods.resolve(it)) }

        val copied =
            wanted.map { mod ->
                val target = serverMods.resolve(mod.file.fileName.toString())
                // Copy to a sibling and then move it over the target, so the
                // target is replaced in one step.
                val staging = target.resolveSibling("${target.fileName}.copying")
                Files.copy(mod.file, staging, StandardCopyOption.REPLACE_EXISTING)
                Files.move(
                    staging,
                    target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
                target
            }
        // The record is written only after every copy succeeds. If a copy throws, the previous
        // record stays in place.
        Files.write(record, wantedNames.sorted())
        return copied
    }

    /**
     * Names Fabric blamed in a failed server start's log: what it says is
     * `provided by '...'`, and mods whose mixins failed to apply.
     */
    fun crashCulprits(log: String): Set<String> =
        CULPRIT_PATTERNS
            .flatMap { pattern ->
                pattern.findAll(log).map { it.groupValues[1] }.toList()
            }.toSet()

    private val CULPRIT_PATTERNS =
        listOf(
            // "requires [...] provided by '<name>'"
            Regex("""provided by '([^']+)'"""),
            // "Mixin apply for mod <id> failed"
            Regex("""Mixin apply for mod ([\w.-]+) failed"""),
        )

    /**
     * The leading dot and the .txt ending keep this file out of the .jar listing.
     */
    private const val RECORD = ".fireout-copied.txt"

    // ---- reading fabric.mod.json -------------------------------------------

    private data class Meta(
        val id: String,
        val name: String,
        val environment: String,
        val minecraft: String?,
        val depends: Set<String>,
        val provides: Set<String>,
        val entrypoints: List<String>,
        /** Found by reading the class file, not from the metadata. */
        val clientCode: Boolean = false,
    )

    private fun readMeta(file: Path): Meta? =
        Files.newInputStream(file).use { meta(it) }?.let {
            // Mods declared client-only skip the class scan, because they are kept off the server
            // anyway.
            if (it.environment == "client") it else it.copy(clientCode = serverCodeUsesClient(file, it.entrypoints))
        }

    private fun meta(
        input: InputStream,
        depth: Int = 0,
    ): Meta? {
        // Read sequentially, keeping the metadata and any nested jars for
        // the levels still allowed.
        val entries = mutableMapOf<String, ByteArray>()
        ZipInputStream(input).use { zip ->
            while (true) {
                val e = zip.nextEntry ?: break
                // Nested jars are kept only while depth < 3. Depths 0, 1 and 2 read their nested
                // jars, and a jar at depth 3 contributes only its own metadata.
                if (e.name == "fabric.mod.json" || (depth < MAX_NESTING && e.name.endsWith(".jar"))) {
                    entries[e.name] = zip.readBytes()
                }
            }
        }
        return entries["fabric.mod.json"]?.let { raw ->
            val o = json.parseToJsonElement(raw.decodeToString().removePrefix("\uFEFF")).jsonObject
            // Metadata without an "id" counts as not Fabric, the same as a missing
            // fabric.mod.json.
            o.str("id")?.let { parse(o, it, entries, depth) }
        }
    }

    /**
     * Parses [o], adding to `provides` whatever its nested jars provide.
     */
    private fun parse(
        o: JsonObject,
        id: String,
        entries: Map<String, ByteArray>,
        depth: Int,
    ): Meta {
        val depends = (o["depends"] as? JsonObject)?.keys.orEmpty()
        val jars = (o["jars"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.str("file") }.orEmpty()

        val nested =
            jars.mapNotNull { name ->
                entries[name]?.let { bytes -> runCatching { meta(ByteArrayInputStream(bytes), depth + 1) }.getOrNull() }
            }

        return Meta(
            id = id,
            provides =
                setOf(id) +
                    (o["provides"] as? JsonArray).orEmpty().mapNotNull { it.jsonPrimitive.contentOrNull } +
                    nested.flatMap { it.provides },
            // A version range may be given as an array of alternatives.
            minecraft =
                when (val m = (o["depends"] as? JsonObject)?.get("minecraft")) {
                    is JsonArray -> m.joinToString(" || ") { it.jsonPrimitive.content }
                    null -> null
                    else -> m.jsonPrimitive.contentOrNull
                },
            // Fabric runs both "main" and "server" on a dedicated server; it
            // does not call "client" there.
            entrypoints =
                listOf("main", "server").flatMap { key ->
                    ((o["entrypoints"] as? JsonObject)?.get(key) as? JsonArray).orEmpty().mapNotNull { e ->
                        (e as? JsonObject)?.str("value") ?: (e as? JsonPrimitive)?.contentOrNull
                    }
                },
            name = o.str("name") ?: id,
            environment = o.str("environment") ?: "*",
            depends = depends - id,
        )
    }

    private fun firstPass(
        file: Path,
        meta: Meta?,
        minecraftVersion: String,
        excluded: Map<String, String>,
    ): ClassifiedMod {
        val fallbackName = file.fileName.toString().removeSuffix(".jar")
        if (meta == null) {
            return ClassifiedMod(
                file,
                fallbackName,
                fallbackName,
                ModSide.NOT_FABRIC,
                "Not a Fabric mod, so a Fabric server can't load it.",
            )
        }

        // Only an explicit false from VersionRange is a mismatch. A null result, or no minecraft
        // dependency at all, keeps the mod.
        val wrongVersion = meta.minecraft?.let { VersionRange.matches(it, minecraftVersion) == false } == true
        val declaredServer = meta.environment == "server"
        val declaredClient = meta.environment == "client"
        val side =
            when {
                // Order matters here: an exclusion wins over a version mismatch, and both win over
                // the declared side.
                meta.id in excluded -> ModSide.BROKE_SERVER
                wrongVersion -> ModSide.WRONG_VERSION
                !declaredClient && !meta.clientCode -> if (declaredServer) ModSide.SERVER else ModSide.BOTH
                // Declared client-only, or a server entrypoint that reaches
                // client code. Either way it must not be on a server.
                else -> ModSide.CLIENT
            }
        val reason =
            when (side) {
                // getValue cannot fail here, because BROKE_SERVER is chosen only when the id is a
                // key of excluded.
                ModSide.BROKE_SERVER -> excluded.getValue(meta.id)
                ModSide.WRONG_VERSION -> "Made for Minecraft ${meta.minecraft}, not $minecraftVersion."
                else ->
                    when {
                        meta.clientCode ->
                            "Says it runs on servers, but its server code uses client-only parts of Minecraft and would crash the server. Stays on your PC."
                        side == ModSide.CLIENT -> "Client-only: stays on your PC. Friends don't need it to join."
                        else -> null
                    }
            }

        return ClassifiedMod(file, meta.id, meta.name, side, reason)
    }

    /**
     * Whether any class named in [entrypoints] and carried in [file] refers
     * to client-only Minecraft code.
     */
    private fun serverCodeUsesClient(
        file: Path,
        entrypoints: List<String>,
    ): Boolean =
        ZipFile(file.toFile()).use { zip ->
            entrypoints.any { entry ->
                // Entries may name a member as "Class::member"; only the class is needed.
                val path = entry.substringBefore("::").replace('.', '/') + ".class"
                // Only classes in the outer jar are checked. A class that is not found counts as
                // not using client code.
                val bytes = zip.getEntry(path)?.let { e -> zip.getInputStream(e).use { it.readBytes() } }
                // Any client-only type reference is enough to be fatal.
                bytes != null && CLIENT_MARKERS.any { marker -> bytes.contains(marker) }
            }
        }

    private val CLIENT_MARKERS =
        listOf(
            // names that only exist on a client
            "net/minecraft/class_310", // Minecraft
            "net/minecraft/client/", // every net.minecraft.client.*
            "net/fabricmc/fabric/api/client/",
        ).map { it.toByteArray(Charsets.UTF_8) }

    // Plain search for [marker] anywhere in this array.
    private fun ByteArray.contains(marker: ByteArray): Boolean {
        // When the marker is longer than the array, the range is empty and the search returns
        // false. For example, size 3 with a marker of 5 gives 0..-2.
        outer@ for (start in 0..size - marker.size) {
            for (i in marker.indices) if (this[start + i] != marker[i]) continue@outer
            // A marker ending in a digit must end the name there: class_310 is not class_3100.
            if (marker.last().toInt().toChar().isDigit() && getOrNull(start + marker.size)?.toInt()?.toChar()?.isDigit() == true) continue
            return true
        }
        return false
    }

    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
}
