/*
 * Walks a version's inheritsFrom links through the version jsons under the layout, then builds an
 * ordered, duplicate-free classpath from that chain. buildClasspath needs a non-empty chain before
 * it adds anything. Library rules and paths come from VanillaInstaller's helpers. The last
 * classpath entry is the jar of the final version in the chain, the one that inherits from
 * nothing.
 */
package com.talsanix.core.launch

import com.talsanix.core.platform.HostPlatform
import com.talsanix.core.vanilla.VanillaInstaller
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.nio.file.Files
import java.nio.file.Path

/**
 * Resolves an installed version's inheritance chain and its classpath: the libraries of every
 * version in the chain that are allowed on [platform], plus the base version's jar.
 */
class ClasspathResolver(
    private val layout: MinecraftLayout,
    private val platform: HostPlatform = HostPlatform.current,
) {
    /**
     * The version json of [id] and its `inheritsFrom` parents, child first, each paired with its
     * version id. Empty when the json of [id] itself is missing; a missing parent or a loop in the
     * chain is an error.
     */
    fun versionChain(id: String): List<Pair<String, JsonObject>> {
        // Only a missing starting json gives an empty chain; buildClasspath turns that into its
        // own error.
        if (!Files.isRegularFile(layout.versionJson(id))) return emptyList()
        val chain = mutableListOf<Pair<String, JsonObject>>()
        var current: String? = id
        while (current != null) {
            val file = layout.versionJson(current)
            // The loop check runs before the next json is read, so a chain a → b → a stops with an
            // error when a comes round again instead of looping forever.
            check(chain.none { it.first == current }) { "Version $id inherits from itself through $current." }
            check(Files.isRegularFile(file)) {
                "Version file for $current (needed by ${chain.lastOrNull()?.first ?: id}) is still missing."
            }
            val json = VanillaInstaller.parse(file)
            chain += current to json
            // A blank or missing inheritsFrom ends the walk, and that version is the base.
            current = json["inheritsFrom"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
        }
        return chain
    }

    /**
     * The classpath of [id]: [leadingJar] first, then the allowed library jars of the chain
     * (child first, under the libraries folder), then the base version's jar. The library at
     * [skipLibraryPath] (a repository path under the libraries folder, or a full path) is left
     * out, and a jar appearing twice is kept only at its first place.
     */
    fun buildClasspath(id: String, leadingJar: String? = null, skipLibraryPath: String? = null): List<String> {
        val chain = versionChain(id)
        require(chain.isNotEmpty()) { "Version file for $id is missing." }
        // Backslashes become slashes so a Windows-style repository path resolves. An absolute path
        // passed to resolve replaces the libraries folder, so a full path works here too.
        val skip = skipLibraryPath?.takeIf { it.isNotBlank() }?.let { skipPath ->
            layout.librariesDir.resolve(skipPath.replace('\\', '/')).normalize()
        }
        // The insertion-ordered set keeps each path at its first place, so a library listed by
        // both child and parent stays at the child's position. Paths are normalized first so that
        // equal files compare equal.
        val entries = LinkedHashSet<Path>()
        leadingJar?.takeIf { it.isNotBlank() }?.let { entries.add(Path.of(it).normalize()) }
        for ((_, json) in chain) {
            libraryPaths(json)
                .map { layout.librariesDir.resolve(it).normalize() }
                .filter { it != skip }
                .forEach { entries.add(it) }
        }
        // If this jar path was already added earlier, for instance as the leading jar, it stays at
        // that earlier place.
        entries.add(layout.versionJar(chain.last().first).normalize())
        return entries.map { it.toString() }
    }

    /**
     * Repository paths of the libraries in [versionJson] whose rules allow this platform and that
     * have a jar of their own; natives-only entries are left out.
     */
    private fun libraryPaths(versionJson: JsonObject): List<String> =
        versionJson["libraries"]?.jsonArray?.map { it.jsonObject }.orEmpty()
            .filter { VanillaInstaller.rulesAllow(it["rules"] as? JsonArray, platform) }
            .filter { VanillaInstaller.hasMainJar(it) && !isNativesOnly(it) }
            .mapNotNull { VanillaInstaller.libraryPath(it) }

    /** A library with a `natives` map and no main artifact only carries native classifiers. */
    private fun isNativesOnly(library: JsonObject): Boolean =
        library.containsKey("natives") &&
            library["downloads"]?.jsonObject?.get("artifact") == null

    companion object {
        /**
         * The repository path of a Maven coordinate `group:artifact:version[:classifier][@ext]`,
         * e.g. "com.foo:bar:1.0:natives-linux" gives "com/foo/bar/1.0/bar-1.0-natives-linux.jar".
         */
        fun coordinateToRepoPath(name: String): String {
            // The extension defaults to jar when there is no '@'. For example, "a.b:c:2@zip" gives
            // extension zip and the parts a.b, c and 2.
            val extension = name.substringAfter('@', "jar")
            val parts = name.substringBefore('@').split(':')
            // Exactly three or four non-blank parts are accepted, so a coordinate with two
            // classifiers is refused.
            require(parts.size in 3..4 && parts.none { it.isBlank() } && extension.isNotBlank()) {
                "Not a Maven coordinate: $name"
            }
            val (group, artifact, version) = parts
            // Without a fourth part the classifier is empty, so "a.b:c:2" gives a/b/c/2/c-2.jar.
            val classifier = parts.getOrNull(3)?.let { "-$it" }.orEmpty()
            return "${group.replace('.', '/')}/$artifact/$version/$artifact-$version$classifier.$extension"
        }
    }
}
