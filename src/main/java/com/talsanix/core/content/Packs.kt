package com.talsanix.core.content

import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile

// ===== JAR / zip 共通ヘルパ =====

/**
 * jar(zip) の中から指定エントリのバイト列を取り出す。無ければ、または読めなければ null。
 *
 * [path] がディレクトリなら展開済みの中から読む。
 */
fun readEntry(path: Path, name: String): ByteArray? = runCatching {
    if (Files.isDirectory(path)) {
        // 解凍済みの形: zip の中のエントリ = そのまま相対パス
        val p = path.resolve(name)
        if (Files.isRegularFile(p)) Files.readAllBytes(p) else null
    } else {
        ZipFile(path.toFile()).use { zip ->
            zip.getEntry(name)?.let { zip.getInputStream(it).readBytes() }
        }
    }
}.getOrNull()

/** 再帰コピー(既存ファイルがあると失敗する)。戻り値は [to]。 */
internal fun copyDir(from: Path, to: Path): Path {
    // The walk yields each directory before its contents, so parents exist before copying.
    Files.walk(from).use { stream ->
        stream.forEach { src ->
            val dest = to.resolve(from.relativize(src).toString())
            if (Files.isDirectory(src)) Files.createDirectories(dest)
            else Files.copy(src, dest)
        }
    }
    return to
}
