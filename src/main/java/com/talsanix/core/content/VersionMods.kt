package com.talsanix.core.content

import com.talsanix.core.model.Loader
import com.talsanix.core.model.VersionChoice
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** Keeps in "mods" only the mods for the chosen Minecraft version and loader, and moves the rest to the store. */
class VersionMods(
    gameDir: Path,
    /**
     * For mods whose metadata declares no Minecraft version, gives the versions
     * each file is published for. Called once, as a batch; errors
     * count as an empty answer.
     */
    private val lookup: (List<Path>) -> Map<Path, List<String>> = { emptyMap() },
) {
    private val mods = gameDir.resolve("mods")
    private val store = gameDir.resolve(".fireout").resolve("mods")
    private val marker = mods.resolve(MARKER)

    data class Result(val putAway: List<String>, val broughtBack: List<String>, val incompatible: List<String>) {
        val changed: Boolean get() = putAway.isNotEmpty() || broughtBack.isNotEmpty() || incompatible.isNotEmpty()
    }

    fun activate(choice: VersionChoice): Result {
        // Other loaders leave mods and the marker untouched.
        if (choice.loader !in MOD_LOADERS) return Result(emptyList(), emptyList(), emptyList())
        val key = key(choice.minecraft, choice.loader)
        Files.createDirectories(mods)

        val putAway = mutableListOf<String>()
        val broughtBack = mutableListOf<String>()

        // A missing, unreadable or blank marker means there is no previous key, so nothing is put
        // away.
        val current = runCatching { Files.readString(marker).trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
        // The previous key's mods are put away before this key's mods are brought back, so the two
        // sets never mix in mods.
        if (current != null && current != key) {
            putAway += moveAll(mods, store.resolve(current))
        }
        broughtBack += moveAll(store.resolve(key), mods)

        // The remaining mods not yet checked under this key are sorted into buckets
        // by their metadata. Fireout mods are not checked.
        val incompatible = mutableListOf<String>()
        val checkedFile = store.resolve("checked-$key.txt")
        // The checked list is kept per key; a missing file means every mod is checked again.
        val checked = runCatching { Files.readAllLines(checkedFile).toMutableSet() }.getOrElse { mutableSetOf() }
        val sources = ModManager(mods).list().filterNot { it.file.isFireoutMod() || it.file.fileName.toString() in checked }
        // For mods without a declared Minecraft version, lookup is asked in one batch.
        val unknown = sources.filter { it.depends["minecraft"] == null }
        val published = if (unknown.isEmpty()) emptyMap() else safeLookup(unknown)
        for (mod in sources) {
            val name = mod.file.fileName.toString()
            val home = homeOf(mod, choice, published[mod.file])
            when {
                // The mod belongs to another version or loader: into its bucket.
                home != null && home != key -> {
                    move(mod.file, store.resolve(home).resolve(name))
                    incompatible += name
                }
                // The mod fits: it isn't checked under this key again.
                else -> checked += name
            }
        }
        Files.createDirectories(store)
        Files.write(checkedFile, checked.sorted())

        // The marker is written only after all moves, so it names the key whose mods are in mods.
        Files.writeString(marker, key)
        cleanEmpty(store.resolve(key))
        return Result(putAway, broughtBack, incompatible)
    }

    private fun safeLookup(mods: List<ModInfo>): Map<Path, List<String>> =
        runCatching { lookup(mods.map { it.file }) }.getOrDefault(emptyMap())

    /**
     * The bucket the mod goes to; null means the mod stays in "mods".
     * The version comes from the declared minecraft dependency, else from [published],
     * else from an `mc1.21.1` tag in the file name. A mod without a loader stays where it is.
     */
    private fun homeOf(mod: ModInfo, choice: VersionChoice, published: List<String>?): String? {
        val loader = loaderOf(mod) ?: return null
        val declared = mod.depends["minecraft"]
        val guessed = FILE_VERSION.find(mod.file.fileName.toString())?.groupValues?.get(1)
        val fits = if (declared != null) VersionRange.matches(declared, choice.minecraft) == true else published?.contains(choice.minecraft) == true
        val version = when {
            // Only a definite false moves the mod; a null result from matches keeps it in mods.
            declared != null -> if (VersionRange.matches(declared, choice.minecraft) == false) {
                // For example, ">=1.20.1" gives bucket version "1.20.1"; a range with no version
                // number, or whose number is the chosen version (such as "<1.21.1"), goes to "other".
                VERSION.find(declared)?.value?.takeIf { !sameVersion(it, choice.minecraft) } ?: "other"
            } else {
                null
            }

            // Null when the chosen version is among the published ones; otherwise the newest
            // published version names the bucket.
            !published.isNullOrEmpty() -> published.takeIf { choice.minecraft !in it }?.newest()

            guessed != null -> guessed.takeIf { !sameVersion(it, choice.minecraft) }

            else -> null
        }
        return when {
            version != null -> key(version, loader)
            // The loader doesn't match: the chosen version if the declared range or the published
            // versions include it, else the tag in the file name or "other".
            !loaderMatches(mod.loader, choice.loader) -> key(if (fits) choice.minecraft else guessed ?: "other", loader)
            // No version and no reason to move the mod.
            else -> null
        }
    }

    private fun sameVersion(a: String, b: String): Boolean = a == b || VersionRange.compare(a, b) == 0

    // Pairs that cannot be compared count as equal.
    private fun List<String>.newest(): String = maxWithOrNull { a, b -> VersionRange.compare(a, b) ?: 0 } ?: last()

    private fun loaderOf(mod: ModInfo): Loader? = when (mod.loader) {
        // Quilt mods share the fabric bucket.
        ModLoader.FABRIC, ModLoader.QUILT -> Loader.FABRIC
        ModLoader.FORGE -> Loader.FORGE
        ModLoader.NEOFORGE -> Loader.NEOFORGE
        ModLoader.UNKNOWN -> null
    }

    private fun loaderMatches(mod: ModLoader, loader: Loader): Boolean = when (mod) {
        ModLoader.FABRIC, ModLoader.QUILT -> loader == Loader.FABRIC
        ModLoader.FORGE -> loader == Loader.FORGE
        ModLoader.NEOFORGE -> loader == Loader.NEOFORGE
        // An unknown loader never counts as a mismatch.
        ModLoader.UNKNOWN -> true
    }

    /** Moves everything but the marker from [from] to [to] and returns the names moved. */
    private fun moveAll(from: Path, to: Path): List<String> {
        if (!Files.isDirectory(from)) return emptyList()
        // The marker stays where it is while everything else moves.
        val entries = Files.list(from).use { s -> s.filter { it.fileName.toString() != MARKER }.toList() }
        if (entries.isEmpty()) return emptyList()
        Files.createDirectories(to)
        val names = entries.map { entry ->
            val name = entry.fileName.toString()
            move(entry, to.resolve(name))
            name
        }
        cleanEmpty(from)
        return names
    }

    private fun move(from: Path, to: Path) {
        Files.createDirectories(to.parent)
        // REPLACE_EXISTING cannot replace a non-empty directory, so any directory at the target is
        // deleted first.
        if (Files.isDirectory(to)) to.toFile().deleteRecursively()
        Files.move(from, to, StandardCopyOption.REPLACE_EXISTING)
    }

    private fun cleanEmpty(dir: Path) {
        // mods itself is never deleted, and a failed delete is ignored.
        if (dir != mods && Files.isDirectory(dir) && Files.list(dir).use { it.findFirst().isEmpty }) {
            runCatching { Files.delete(dir) }
        }
    }

    /** Fireout mods (adclient-*) are not checked. */
    private fun Path.isFireoutMod(): Boolean = fileName.toString().startsWith("adclient-")

    companion object {
        const val MARKER = ".fireout-version"
        private val MOD_LOADERS = setOf(Loader.FABRIC, Loader.FORGE, Loader.NEOFORGE)
        private val VERSION = Regex("""\d+\.\d+(?:\.\d+)?""")
        // For example, "sodium-mc1.21.1.jar" gives "1.21.1".
        private val FILE_VERSION = Regex("""mc(\d+\.\d+(?:\.\d+)?)""")
        // For example, key("1.21.1", Loader.FABRIC) is "1.21.1-fabric".
        fun key(minecraft: String, loader: Loader) = "$minecraft-${loader.name.lowercase()}"
    }
}
