package com.talsanix.core.content

import java.nio.file.Files
import java.nio.file.Path

/**
 * `options.txt` の各行をキーごとに記憶しておき、本体から消えたキーを記憶値で復活させる。
 */
object OptionsMemory {

    // 記憶値は options.txt 本体ではなく隠しファイルに置く。
    private const val MEMORY = ".fireout/options-memory.txt"

    /** [gameDir] の options.txt を記憶値で埋め戻す。戻り値は復活させた行数。 */
    fun restore(gameDir: Path): Int {
        val options = gameDir.resolve("options.txt")
        if (!Files.isRegularFile(options)) return 0
        val memoryFile = gameDir.resolve(MEMORY)

        val current = Files.readAllLines(options)
        val currentKeys = current.mapNotNull(::key).toSet()
        val remembered = if (Files.isRegularFile(memoryFile)) Files.readAllLines(memoryFile)
            else emptyList()

        // 「今の本体に無い」記憶キーだけ追記する。既にあるキーの値は変えない。
        val restorable = remembered.filter { line ->
            val k = key(line) ?: return@filter false
            k !in currentKeys
        }
        if (restorable.isNotEmpty()) {
            val text = Files.readString(options)
            val sep = System.lineSeparator()
            // Without this, a file lacking a final newline would have its last line joined to the
            // first restored one.
            val prefix = if (text.isEmpty() || text.endsWith("\n")) "" else sep
            Files.writeString(options, text + prefix + restorable.joinToString(sep, postfix = sep))
        }

        // 記憶を更新: 記憶済み ∪ 本体。
        // 後勝ちの順(記憶を先 = 古く、本体を後 = 新しい)で per-key 上書きして順序を保つ。
        val merged = LinkedHashMap<String, String>()
        // Current lines come last so their values win; a re-put key keeps its first position.
        for (line in remembered + current) {
            val k = key(line) ?: continue
            merged[k] = line
        }
        Files.createDirectories(memoryFile.parent)
        Files.write(memoryFile, merged.values)
        return restorable.size
    }

    private fun key(line: String): String? {
        val i = line.indexOf(':')
        // Lines without a colon, or starting with one, get no key and are never restored or
        // remembered.
        return if (i <= 0) null else line.substring(0, i)
    }
}
