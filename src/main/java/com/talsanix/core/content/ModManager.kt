package com.talsanix.core.content

import com.talsanix.core.model.Loader
import com.talsanix.core.update.Sha1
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
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads the mods folder's jars and performs enable/disable/import.
 *
 * Disabling renames the jar to `*.jar.disabled`; enabling strips that suffix again.
 */
class ModManager(private val modsDir: Path) {

    private val json = Json { ignoreUnknownKeys = true }

    fun list(): List<ModInfo> {
        // A missing mods directory lists as empty instead of throwing.
        if (!Files.isDirectory(modsDir)) return emptyList()
        // The listing is collected inside use, because the directory stream closes when the block
        // ends.
        return Files.list(modsDir).use { stream ->
            stream
                .filter {
                    val name = it.fileName.toString()
                    Files.isRegularFile(it) && (name.endsWith(".jar") || name.endsWith(".jar.disabled"))
                }
                .toList()
        }
            .map { read(it) }
            .sortedBy { it.name.lowercase() }
    }

    /** Parses one jar's mod metadata. A jar whose metadata can't be read is still listed under its file name. */
    fun read(file: Path): ModInfo {
        val name = file.fileName.toString()
        val enabled = !name.endsWith(".disabled")
        // For example, "foo.jar.disabled" becomes "foo".
        val display = name.removeSuffix(".disabled").removeSuffix(".jar")
        // Both a thrown error and a null from parse (no known metadata file) use the fallback
        // below, with the id and name taken from the file name.
        val meta = runCatching {
            ZipFile(file.toFile()).use { zip -> parse(zip) }
        }.getOrNull() ?: Parsed(
            id = display, name = display, version = "", description = "",
            authors = emptyList(), loader = ModLoader.UNKNOWN, icon = null, depends = emptyMap(),
        )
        // A version that still contains a `${` placeholder is shown as empty.
        return ModInfo(
            file = file,
            enabled = enabled,
            id = meta.id,
            name = meta.name,
            version = meta.version.takeUnless { it.contains("\${") }.orEmpty(),
            description = meta.description,
            authors = meta.authors,
            loader = meta.loader,
            iconEntry = meta.icon,
            depends = meta.depends,
            sizeBytes = Files.size(file),
        )
    }

    /** Turns the mod on or off by renaming `.jar` <-> `.jar.disabled`. Returns the new path. */
    fun setEnabled(mod: ModInfo, enabled: Boolean): Path {
        val name = mod.file.fileName.toString()
        val target = if (enabled) {
            mod.file.resolveSibling(name.removeSuffix(".disabled"))
        } else {
            // Disabling an already disabled file keeps a single `.disabled` suffix, so the target
            // equals the source and the early return below skips the move.
            mod.file.resolveSibling((name + ".disabled").replace(".disabled.disabled", ".disabled"))
        }
        if (target == mod.file) return target
        // ATOMIC_MOVE makes this a one-step rename or an exception, never a copy followed by a
        // delete.
        return Files.move(mod.file, target, StandardCopyOption.ATOMIC_MOVE)
    }

    /**
     * Copies a .jar into the mods directory after checking that it opens as an archive. An existing
     * file of the same name is only replaced when its content is identical.
     */
    fun import(source: Path): Path {
        // The check is case-sensitive, so "Mod.JAR" is rejected.
        if (!source.fileName.toString().endsWith(".jar")) {
            throw IllegalArgumentException("Mods are .jar files.")
        }
        val isArchive = runCatching {
            // Opening as a zip is the only validity check. The metadata is not inspected.
            ZipFile(source.toFile()).use { true }
        }.getOrDefault(false)
        if (!isArchive) throw IllegalArgumentException("That file isn't a valid mod jar.")

        // The mods directory is created on the first import if it does not exist.
        Files.createDirectories(modsDir)
        val target = modsDir.resolve(source.fileName.toString())
        // Re-importing identical bytes is allowed and just overwrites the file with the same
        // content; only a same-named jar with a different SHA-1 is refused.
        if (Files.exists(target) && Sha1.of(target) != Sha1.of(source)) {
            throw IllegalArgumentException("A different ${source.fileName} is already installed.")
        }
        return Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
    }

    /** Raw bytes of the mod's icon, or null. */
    fun icon(mod: ModInfo): ByteArray? {
        // Zip entry names carry no leading slash, so "/icon.png" is looked up as "icon.png".
        val entry = mod.iconEntry ?: return null
        return runCatching {
            // The `return null` for a missing entry leaves icon directly, and use still closes the
            // zip.
            ZipFile(mod.file.toFile()).use { zip ->
                val found = zip.getEntry(entry.removePrefix("/")) ?: return null
                zip.getInputStream(found).readBytes()
            }
        }.getOrNull()
    }

    /**
     * Incompatibility warnings for each enabled mod: loader mismatches, unmet Minecraft ranges and
     * missing dependencies. Compares against the *enabled* set only.
     */
    fun warnings(mods: List<ModInfo>, loader: Loader, minecraft: String): List<ModWarning> {
        // Disabled mods neither receive warnings nor satisfy other mods' dependencies.
        val enabled = mods.filter { it.enabled }
        val available = presentIds(enabled)
        return enabled.flatMap { mod -> warningsFor(mod, available, loader, minecraft) }
    }

    /**
     * Declared dependencies that aren't covered by the enabled set, keyed by the mod's file. Bundled
     * jars (`jars` in fabric.mod.json) count; disabled mods don't.
     */
    fun missingDependencies(mods: List<ModInfo>): Map<Path, List<String>> {
        val enabled = mods.filter { it.enabled }
        val available = presentIds(enabled)
        return enabled
            .associate { mod ->
                val missing = mod.depends.keys.filter { dep ->
                    dep != "minecraft" && dep !in available && dep !in IGNORED
                }
                mod.file to missing
            }
            .filterValues { it.isNotEmpty() }
    }

    // Whether a mod built for one loader can run on the profile's loader; unknown mods pass.
    private fun compatible(mod: ModLoader, profile: Loader): Boolean = when (mod) {
        ModLoader.UNKNOWN -> true
        ModLoader.FABRIC -> profile == Loader.FABRIC
        ModLoader.QUILT -> false
        ModLoader.FORGE -> profile == Loader.FORGE
        ModLoader.NEOFORGE -> profile == Loader.NEOFORGE
    }

    private fun warningsFor(
        mod: ModInfo,
        available: Set<String>,
        loader: Loader,
        minecraft: String,
    ): List<ModWarning> {
        val warnings = mutableListOf<ModWarning>()
        if (!compatible(mod.loader, loader)) {
            warnings += ModWarning(mod.file, "Made for ${mod.loader.label}, but this profile uses ${loader.label}.")
        }
        for ((dependency, range) in mod.depends) {
            val message = when {
                // Only an explicit false from the range check warns, so a result that is not false
                // adds no message.
                dependency == "minecraft" && VersionRange.matches(range, minecraft) == false ->
                    "Needs Minecraft $range (this profile is $minecraft)."
                // Same rule as missingDependencies: "minecraft" is checked against the range
                // above, and ignored ids never count as missing.
                dependency != "minecraft" && dependency !in available && dependency !in IGNORED ->
                    "Needs \u201c$dependency\u201d, which isn't installed."
                else -> null
            }
            message?.let { warnings += ModWarning(mod.file, it) }
        }
        return warnings
    }

    /** Extra ids a mod also answers to: fabric-api counts as `fabric`. */
    private fun aliases(id: String): List<String> =
        if (id == "fabric-api") listOf("fabric") else emptyList()

    /**
     * What counts as present: the enabled ids, the always-present ids, their aliases, and whatever
     * each enabled jar provides or bundles.
     */
    private fun presentIds(enabled: List<ModInfo>): Set<String> =
        (enabled.map { it.id }.toSet() + ALWAYS_PRESENT +
            enabled.flatMap { aliases(it.id) } +
            enabled.flatMap { mod -> bundledIds(mod.file) })

    /**
     * What one installed jar brings in on its own: its `provides` entries plus, for a jar that
     * bundles others, the declared ids of everything bundled inside it (one level deep).
     */
    private fun bundledIds(file: Path): List<String> = runCatching {
        // Any failure (not a zip, bad JSON, unexpected shapes) yields no ids for this jar instead
        // of failing the whole warning pass.
        ZipFile(file.toFile()).use { zipFile ->
            val metadata = zipFile.getEntry("fabric.mod.json")?.let {
                json.parseToJsonElement(zipFile.getInputStream(it).bufferedReader().use { r -> r.readText() })
                    .jsonObject
            }
            val provides = (metadata?.get("provides") as? JsonArray)?.mapNotNull {
                (it as? JsonPrimitive)?.contentOrNull
            } ?: emptyList()
            // Only one level deep: jars bundled inside a bundled jar are not opened.
            val nested = (metadata?.get("jars") as? JsonArray)?.mapNotNull { element ->
                val path = (element as? JsonObject)?.str("file") ?: return@mapNotNull null
                val entry = zipFile.getEntry(path) ?: return@mapNotNull null
                // The whole nested jar is loaded into memory, because ZipInputStream reads it from
                // bytes rather than from a file.
                nestedId(zipFile.getInputStream(entry).readBytes())
            } ?: emptyList()
            provides + nested
        }
    }.getOrDefault(emptyList())

    /** The id a bundled jar goes by, read from its own fabric.mod.json. */
    private fun nestedId(jar: ByteArray): String? = ZipInputStream(jar.inputStream()).use { zip ->
        generateSequence { zip.nextEntry }
            .firstOrNull { it.name == "fabric.mod.json" }
            ?.let {
                // After nextEntry the stream is positioned on that entry, so readBytes returns
                // only the fabric.mod.json content, not the rest of the jar.
                json.parseToJsonElement(zip.readBytes().decodeToString()).jsonObject.str("id")
            }
    }

    private data class Parsed(
        val id: String,
        val name: String,
        val version: String,
        val description: String,
        val authors: List<String>,
        val loader: ModLoader,
        val icon: String?,
        val depends: Map<String, String>,
    )

    // -- per-loader metadata readers --------------------------------------------------------

    private fun parse(zip: ZipFile): Parsed? =
        text(zip, "fabric.mod.json")?.let(::fabric)
            ?: text(zip, "quilt.mod.json")?.let(::quilt)
            ?: text(zip, "META-INF/neoforge.mods.toml")?.let { toml(it, ModLoader.NEOFORGE) }
            ?: text(zip, "META-INF/mods.toml")?.let { toml(it, ModLoader.FORGE) }
            ?: text(zip, "mcmod.info")?.let(::mcmod)

    private fun text(zip: ZipFile, name: String): String? {
        val entry = zip.getEntry(name) ?: return null
        return zip.getInputStream(entry).bufferedReader().use { it.readText() }
    }

    private fun fabric(raw: String): Parsed {
        val root = json.parseToJsonElement(raw).jsonObject
        val iconEntry = when (val icon = root["icon"]) {
            is JsonPrimitive -> icon.contentOrNull
            // A size->path map: take its last entry.
            is JsonObject -> icon.values.lastOrNull()?.jsonPrimitive?.contentOrNull
            else -> null
        }
        val depends = root["depends"]?.jsonObject?.mapValues { (_, constraint) ->
            if (constraint is JsonArray) {
                // A list of alternatives becomes one string, e.g. [">=1.0", "<0.5"] gives ">=1.0
                // || <0.5".
                constraint.joinToString(" || ") { it.jsonPrimitive.content }
            } else {
                // A JSON null means any version. An object here makes jsonPrimitive throw, so read
                // falls back to the file-name entry.
                constraint.jsonPrimitive.contentOrNull ?: "*"
            }
        } ?: emptyMap()
        return Parsed(
            id = root.str("id") ?: "unknown",
            name = root.str("name") ?: root.str("id") ?: "Unknown mod",
            version = root.str("version").orEmpty(),
            description = root.str("description").orEmpty(),
            authors = (root["authors"] as? JsonArray)?.mapNotNull {
                (it as? JsonPrimitive)?.contentOrNull ?: (it as? JsonObject)?.str("name")
            } ?: emptyList(),
            loader = ModLoader.FABRIC,
            icon = iconEntry,
            depends = depends,
        )
    }

    private fun quilt(raw: String): Parsed {
        // A file without `quilt_loader` still parses and gets the default id and name.
        val loader = json.parseToJsonElement(raw).jsonObject["quilt_loader"]?.jsonObject ?: JsonObject(emptyMap())
        val metadata = loader["metadata"]?.jsonObject
        return Parsed(
            id = loader.str("id") ?: "unknown",
            name = metadata?.str("name") ?: loader.str("id") ?: "Unknown mod",
            version = loader.str("version").orEmpty(),
            description = metadata?.str("description").orEmpty(),
            authors = emptyList(),
            loader = ModLoader.QUILT,
            icon = metadata?.str("icon"),
            depends = emptyMap(),
        )
    }

    private fun toml(raw: String, loader: ModLoader): Parsed {
        // The mod id is taken from the first [[mods]] section; the other values from anywhere in the file.
        val modsSection = raw.substringAfter("[[mods]]", raw)
        val id = Regex("""(?m)^\s*modId\s*=\s*"([^"]+)"""").find(modsSection)?.groupValues?.get(1) ?: "unknown"

        val depends = linkedMapOf<String, String>()
        // A block's body runs until the next `[[` header or the end of the file. Blocks that are
        // neither mandatory nor of type "required" are left out of depends.
        for (block in Regex("""\[\[dependencies\.[^\]]+]]([\s\S]*?)(?=\[\[|\z)""").findAll(raw)) {
            val body = block.groupValues[1]
            // A dependency block without a modId is skipped.
            val depId = Regex("""modId\s*=\s*"([^"]+)"""").find(body)?.groupValues?.get(1) ?: continue
            // Required when `mandatory = true` or `type = "required"`.
            val mandatory = Regex("""mandatory\s*=\s*(true|false)""").find(body)?.groupValues?.get(1)
            val type = Regex("""type\s*=\s*"([^"]+)"""").find(body)?.groupValues?.get(1)
            val required = mandatory == "true" || type == "required"
            if (required) {
                // A required dependency with no versionRange accepts any version.
                val range = Regex("""versionRange\s*=\s*"([^"]+)"""").find(body)?.groupValues?.get(1) ?: "*"
                depends[depId] = range
            }
        }
        return Parsed(
            id = id,
            name = tomlValue(raw, "displayName") ?: id,
            version = tomlValue(raw, "version").orEmpty().takeUnless { it.contains("\${") }.orEmpty(),
            description = tomlValue(raw, "description").orEmpty().trim(),
            authors = listOfNotNull(tomlValue(raw, "authors")),
            loader = loader,
            icon = tomlValue(raw, "logoFile"),
            depends = depends,
        )
    }

    private fun mcmod(raw: String): Parsed? {
        // Malformed mcmod.info returns null instead of throwing.
        val entry = runCatching { json.parseToJsonElement(raw) }.getOrNull() ?: return null
        // Either a bare array or an object holding it under `modList`.
        val list = (entry as? JsonArray) ?: (entry as? JsonObject)?.get("modList")?.jsonArray ?: return null
        // Only the first entry of the list describes the jar.
        val first = list.firstOrNull()?.jsonObject ?: return null
        return Parsed(
            id = first.str("modid") ?: "unknown",
            name = first.str("name") ?: "Unknown mod",
            version = first.str("version").orEmpty(),
            description = first.str("description").orEmpty(),
            authors = (first["authorList"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                ?: emptyList(),
            loader = ModLoader.FORGE,
            icon = first.str("logoFile"),
            depends = emptyMap(),
        )
    }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun tomlValue(raw: String, key: String): String? {
        // A ''' / """ block for multi-line descriptions (tried first, so its quotes aren't read as
        // an empty string), then quoted or single-quoted.
        val pattern = Regex(
            """(?m)^\s*$key\s*=\s*(?:'''([\s\S]*?)'''|""\"([\s\S]*?)""\"|"([^"]*)"|'([^']*)')""",
        )
        val match = pattern.find(raw) ?: return null
        // Returns the first non-empty capture, so an empty value such as `displayName = ""` counts
        // as absent and callers fall back to their defaults.
        return match.groupValues.drop(1).firstOrNull { it.isNotEmpty() }
    }

    private companion object {
        /** Ids treated as always installed: the game, Java, the mod loaders and mixinextras. */
        val ALWAYS_PRESENT = setOf(
            "minecraft", "java", "fabricloader", "fabric-loader",
            "forge", "neoforge", "quilt_loader", "mixinextras",
        )

        // Dependency ids never reported as missing.
        val IGNORED = ALWAYS_PRESENT
    }
}
