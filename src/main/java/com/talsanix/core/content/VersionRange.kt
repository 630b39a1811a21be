package com.talsanix.core.content

/**
 * Matches a game [version] against a [range] in common constraint syntaxes —
 * npm-style (`>=1.2.0 <1.3.0`, `~1.4`, `^2`, `1.x`), `||` alternatives, and Maven
 * brackets (`[1.0,2.0)`). Returns a tri-state: `true`/`false` when decidable,
 * `null` when the range can't be parsed.
 */
object VersionRange {

    fun matches(range: String, version: String): Boolean? {
        val r = range.trim()
        // An empty range or "*" accepts every version, even unparsable ones.
        if (r.isEmpty() || r == "*") return true
        if (r.startsWith("[") || r.startsWith("(")) return maven(r, version)
        return r.split("||")
            .map { alt -> alt.trim().split(Regex("\\s+")).map { single(it, version) } }
            .let { anyOf(it) }
    }

    /** true if ANY alternative is all-true; false if EVERY alternative has a false clause; else null. */
    private fun anyOf(alternatives: List<List<Boolean?>>): Boolean? = when {
        // Clauses separated by whitespace must all hold; "||" alternatives need only one.
        alternatives.any { alt -> alt.all { it == true } } -> true
        alternatives.all { alt -> alt.any { it == false } } -> false
        else -> null
    }

    // Longest operators first so ">=" isn't mistaken for ">" and "<=" for "<".
    private val OPS = listOf(">=", "<=", ">", "<", "=", "~", "^")

    private fun single(constraint: String, version: String): Boolean? {
        // With no operator the clause falls back to equality in the lookup below.
        val op = OPS.firstOrNull { constraint.startsWith(it) } ?: ""
        val target = constraint.removePrefix(op)
        val isWildcard = target.contains('x') || target.endsWith("*")
        val cmp = if (isWildcard) null else compare(version, target)
        return if (isWildcard) {
            // A wildcard is a plain prefix match and ignores any operator: "1.x" keeps "1.", so
            // "1.20" matches but "11.0" doesn't.
            version.startsWith(target.substringBefore('x').substringBefore('*'))
        } else when (cmp) {
            null -> null
            else -> (CHECKS[op] ?: { c: Int, _: String, _: String -> c == 0 })(cmp, version, target)
        }
    }

    /** Tilde keeps major.minor; caret keeps the major. `=`/empty is plain equality. */
    private val CHECKS: Map<String, (Int, String, String) -> Boolean> = mapOf(
        ">=" to { c, _, _ -> c >= 0 },
        "<=" to { c, _, _ -> c <= 0 },
        ">"  to { c, _, _ -> c > 0 },
        "<"  to { c, _, _ -> c < 0 },
        "~"  to { c, v, t -> c >= 0 && numbers(v).take(2) == numbers(t).take(2) },
        "^"  to { c, v, t -> c >= 0 && numbers(v).firstOrNull() == numbers(t).firstOrNull() },
    )

    private fun numbers(s: String): List<String> = s.substringBefore('-').substringBefore('+').split('.')

    private fun maven(range: String, version: String): Boolean? {
        val parts = range.trim('[', ']', '(', ')').split(',')
        val lower = parts.getOrNull(0)?.trim().orEmpty()
        // Without a comma the single value is both bounds, so "[1.0]" matches only 1.0.
        val upper = parts.getOrNull(1)?.trim() ?: lower
        // An empty bound is unbounded: 1 and -1 pass both the inclusive and exclusive checks
        // below.
        val loCmp = if (lower.isEmpty()) 1 else compare(version, lower)
        val hiCmp = if (upper.isEmpty()) -1 else compare(version, upper)
        if (loCmp == null || hiCmp == null) return null
        val loOk = if (range.startsWith("[")) loCmp >= 0 else loCmp > 0
        val hiOk = if (range.endsWith("]")) hiCmp <= 0 else hiCmp < 0
        return loOk && hiOk
    }

    /** Numeric semver-ish compare; null if either side has a non-numeric segment (e.g. "BE"). */
    fun compare(a: String, b: String): Int? {
        // Missing segments count as 0, so "1.20" equals "1.20.0"; anything after the first '-' is
        // ignored, so "1.20-rc1" also equals "1.20".
        val pa = a.substringBefore('-').split('.').map { it.toIntOrNull() ?: return null }
        val pb = b.substringBefore('-').split('.').map { it.toIntOrNull() ?: return null }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrElse(i) { 0 }
            val y = pb.getOrElse(i) { 0 }
            if (x != y) return x.compareTo(y)
        }
        return 0
    }
}
