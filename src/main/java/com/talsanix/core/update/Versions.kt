/*
 * Turns dotted version text into numeric parts plus an optional suffix, then orders versions
 * numerically before looking at the suffix; compare parses both strings before ordering them.
 */
package com.talsanix.core.update

/**
 * Tiny semver-ish comparator. Accepts `1`, `1.2`, `1.2.3`, `1.2.3-rc1`, etc.
 * Anything that fails to parse cleanly compares equal.
 */
object Versions {
    data class Version(val numbers: List<Int>, val suffix: String) : Comparable<Version> {
        override fun compareTo(other: Version): Int {
            val maxLen = maxOf(numbers.size, other.numbers.size)
            for (i in 0 until maxLen) {
                // Missing parts count as 0, so 1.2 compares equal to 1.2.0.
                val a = numbers.getOrElse(i) { 0 }
                val b = other.numbers.getOrElse(i) { 0 }
                if (a != b) return a.compareTo(b)
            }
            // Two non-empty suffixes compare as plain strings, so rc10 sorts before rc2.
            return when {
                suffix == other.suffix -> 0
                suffix.isEmpty() -> 1   // 1.0.0 > 1.0.0-rc1
                other.suffix.isEmpty() -> -1
                else -> suffix.compareTo(other.suffix)
            }
        }
    }

    fun parse(text: String): Version? {
        // Allows one to four numeric parts of at most six digits each, so toInt below cannot
        // overflow.
        val m = Regex("""^(\d{1,6}(?:\.\d{1,6}){0,3})(?:-([0-9A-Za-z.\-]+))?$""")
            .matchEntire(text.trim()) ?: return null
        val nums = m.groupValues[1].split('.').map { it.toInt() }
        return Version(nums, m.groupValues[2])
    }

    fun compare(a: String, b: String): Int {
        val va = parse(a) ?: return 0
        val vb = parse(b) ?: return 0
        return va.compareTo(vb)
    }
}
