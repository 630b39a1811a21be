package com.talsanix.core.modrinth

import com.talsanix.core.content.FabricApi
import com.talsanix.core.content.ModManager
import com.talsanix.core.model.Loader
import com.talsanix.core.model.VersionChoice
import com.talsanix.core.update.Sha1
import com.talsanix.core.vanilla.FileFetcher
import com.talsanix.core.vanilla.FileTask
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Downloads Modrinth content into a profile's folders.
 *
 * Only the dependencies a version marks as required are resolved; optional
 * ones are left out.
 */
class ContentInstaller(
    private val modrinth: ModrinthClient,
    private val fetcher: FileFetcher,
) {
    /**
     * A compatible version of [projectId] for the choice's Minecraft version
     * and, for mods and shaders, a matching loader. Releases are preferred.
     */
    fun compatibleVersion(
        projectId: String,
        type: ProjectType,
        choice: VersionChoice,
    ): ProjectVersion? {
        val loaders = when (type) {
            ProjectType.MOD -> listOfNotNull(ModrinthClient.loaderName(choice.loader))
            // Shaderpacks are loaded by Iris or OptiFine.
            ProjectType.SHADER -> if (choice.loader == Loader.OPTIFINE) {
                // An OptiFine profile accepts only OptiFine-tagged shaderpacks.
                listOf("optifine")
            } else {
                listOf("iris", "optifine")
            }
            else -> emptyList()
        }
        val versions = modrinth.versions(projectId, loaders, listOf(choice.minecraft))
        // Prefer a release, but accept whatever exists.
        return versions.firstOrNull { it.type == "release" } ?: versions.firstOrNull()
    }

    /**
     * Installs [projectId] and its required dependencies into [gameDir],
     * returning every file installed, the project's own first. Anything already
     * on disk is not downloaded again.
     *
     * On Fabric profiles, Fabric API is installed too when the mods folder
     * does not have it yet.
     */
    fun install(
        projectId: String,
        title: String,
        type: ProjectType,
        choice: VersionChoice,
        gameDir: Path,
        onProgress: (String) -> Unit = {},
    ): List<InstalledFile> {
        require(type != ProjectType.MODPACK) { "Use the modpack installer for modpacks." }
        if (type == ProjectType.MOD) {
            require(ModrinthClient.loaderName(choice.loader) != null) {
                "Mods need Fabric, Forge or NeoForge. This profile uses ${choice.loader.label}."
            }
        }
        val installed = mutableListOf<InstalledFile>()
        val seen = mutableSetOf<String>()
        installTree(projectId, title, dependency = false, type, choice, gameDir, onProgress, installed, seen)

        // Fabric API goes in after the mod's own tree, when the folder lacks it.
        if (type == ProjectType.MOD && choice.loader == Loader.FABRIC) {
            val folder = gameDir.resolve(type.folder)
            if (FabricApi.missing(ModManager(folder).list())) {
                // This runs after the mod's own tree, so the folder check already counts a copy
                // that tree pulled in. The seen set skips it only if this same id was visited.
                installTree(
                    "P7dR8mSH", "Fabric API", dependency = true,
                    type, choice, gameDir, onProgress, installed, seen,
                )
            }
        }
        return installed
    }

    private fun installTree(
        id: String,
        title: String,
        dependency: Boolean,
        type: ProjectType,
        choice: VersionChoice,
        gameDir: Path,
        onProgress: (String) -> Unit,
        installed: MutableList<InstalledFile>,
        seen: MutableSet<String>,
    ) {
        // The seen set is shared by the whole install, so a project reached twice, or through a
        // dependency cycle, is resolved and recorded only once.
        if (!seen.add(id)) return

        val version = compatibleVersion(id, type, choice)
            ?: error("$title has no version for ${choice.label}.")
        val file = version.primaryFile ?: error("$title has no downloadable file.")
        val folder = gameDir.resolve(type.folder).let { Files.createDirectories(it) }
        // Path separators and characters Windows rejects become underscores, so "a/b:c.jar" is
        // stored as "a_b_c.jar" inside the folder.
        val target = folder.resolve(safeName(file.filename))

        // An existing file is kept without checking its hash, yet it is still recorded below.
        if (!Files.exists(target)) {
            onProgress("Downloading ${file.filename}")
            fetcher.fetch(FileTask(file.url, target, file.sha1, file.size))
        }
        installed += InstalledFile(target, title, dependency)

        // Only mods pull in their dependencies.
        if (type != ProjectType.MOD) return
        version.dependencies
            .filter { it.required && it.projectId != null }
            .forEach { dep ->
                val depId = dep.projectId!!
                // The title is only for messages and records, so a failed lookup falls back to the
                // id.
                val depTitle = runCatching { modrinth.project(depId).title }.getOrDefault(depId)
                installTree(
                    depId, depTitle, dependency = true, type, choice, gameDir, onProgress, installed, seen,
                )
            }
    }

    /**
     * Resolves an installed mod's missing dependencies in one batch.
     *
     * The ids the game reports are the jars' declared ids, which are run
     * through [projectFor] before the lookup. Ids that still cannot be found or
     * installed are handed back to the caller rather than dropped.
     */
    fun installDependencies(
        modFile: Path,
        missingIds: List<String>,
        installedFiles: List<Path>,
        choice: VersionChoice,
        gameDir: Path,
        onProgress: (String) -> Unit = {},
    ): DependencyResult {
        require(ModrinthClient.loaderName(choice.loader) != null) { "Mods need Fabric, Forge or NeoForge." }
        onProgress("Looking up what the mod needs")

        // One bulk lookup: Modrinth already knows what it declares.
        val shaByFile = (installedFiles + listOf(modFile)).distinct().associateWith(Sha1::of)
        // If the lookup fails, known is empty, so only the ids the game reported are resolved.
        val known = runCatching {
            modrinth.identify(shaByFile.values.toList())
        }.getOrElse { emptyMap() }

        // Projects already present are not installed again.
        val installedProjects = known.values.map { it.projectId }.toMutableSet()

        val installed = mutableListOf<InstalledFile>()
        // getValue cannot fail, since modFile is always a key. An unrecognised hash simply yields
        // no dependencies.
        known[shaByFile.getValue(modFile)]?.dependencies
            ?.filter { it.required && it.projectId != null && it.projectId !in installedProjects }
            ?.forEach { dep ->
                val depId = dep.projectId!!
                val title = runCatching { modrinth.project(depId).title }.getOrDefault(depId)
                // installedProjects doubles as the seen set, so projects identified on disk are
                // skipped and each new install is added, which the check in the loop below relies
                // on.
                installTree(depId, title, true, ProjectType.MOD, choice, gameDir, onProgress, installed, installedProjects)
            }

        // Then whatever the game named explicitly - the ids the mod was
        // actually missing at launch.
        //
        // Ids are gathered first and deduplicated, so each project is looked
        // up once. What is missing is measured after the tree above ran,
        // because an installed dependency may already provide some of them.
        val afterTree = installed.flatMap { providedIds(it.path) }.toSet()
        val unresolved = mutableListOf<String>()
        // Ids are matched against afterTree before mapping, then merged. For example,
        // ["fabric-api-base", "fabric-networking-api-v1", "sodium"] becomes ["fabric-api",
        // "sodium"].
        val wanted = missingIds.filterNot { it in afterTree }.map(::projectFor).distinct()

        for (id in wanted) {
            val project = runCatching { modrinth.project(id) }.getOrNull()
            // A failed lookup records the mapped id, not the id the game reported.
            if (project == null) { unresolved += id; continue }
            // The lookup may have used a slug, so the returned project id is compared.
            if (project.id in installedProjects) continue
            // One failed install does not stop the rest. Files that tree already fetched stay in
            // installed.
            runCatching {
                installTree(project.id, project.title, true, ProjectType.MOD, choice, gameDir, onProgress, installed, installedProjects)
            }.onFailure { unresolved += id }
        }
        return DependencyResult(installed, unresolved)
    }

    /**
     * Maps a dependency id reported by the game onto a project id that
     * resolves on Modrinth.
     *
     * Fabric API modules (fabric-api-base, fabric-networking-api-v1, ...) have
     * no Modrinth project of their own, so any `fabric-` id maps to Fabric API.
     * The ids in [STANDALONE_FABRIC_PROJECTS] are the exception: those are
     * installable on their own and are kept as they are.
     */
    private fun projectFor(modId: String) = when {
        !modId.startsWith("fabric-") -> modId
        modId in STANDALONE_FABRIC_PROJECTS -> modId
        else -> "fabric-api"
    }

    /** Ids a jar provides: its own declared id plus everything `provides` names. */
    private fun providedIds(jar: Path): List<String> = runCatching {
        // Only Fabric metadata is read. Other jars, or any read or parse error, provide no ids.
        ZipFile(jar.toFile()).use { zip ->
            val entry = zip.getEntry("fabric.mod.json") ?: return@runCatching emptyList()
            val obj = Json.parseToJsonElement(zip.getInputStream(entry).reader().readText()).jsonObject
            listOfNotNull(obj["id"]?.jsonPrimitive?.contentOrNull) +
                obj["provides"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()
        }
    }.getOrDefault(emptyList())

    /**
     * Fetches [version] in place of a mod's current file.
     *
     * The old jar stays until the new one has downloaded.
     */
    fun update(oldFile: Path, version: ProjectVersion): Path {
        val file = version.primaryFile ?: error("No downloadable file.")
        // Write the new jar, then drop the old one if its name differs.
        val target = oldFile.resolveSibling(safeName(file.filename))
        fetcher.fetch(FileTask(file.url, target, file.sha1, file.size))
        // If the fetch throws, this line is never reached and the old jar is kept. A same-named
        // jar was overwritten in place, so nothing is deleted.
        if (target != oldFile) Files.deleteIfExists(oldFile)
        return target
    }

    private fun safeName(name: String) = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")

}

/** Matches a 40-character hexadecimal SHA-1 digest. */
internal val SHA1 = Regex("^[0-9a-fA-F]{40}$")

/** `fabric-` ids that are Modrinth projects of their own rather than Fabric API modules. */
internal val STANDALONE_FABRIC_PROJECTS = setOf(
    "fabric-language-kotlin",
    "fabric-loader",
    "fabric-api",
)
