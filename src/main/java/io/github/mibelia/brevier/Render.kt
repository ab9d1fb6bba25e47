package io.github.mibelia.brevier

/** Style names in order of precedence; names not listed sort last. */
val PRIORITY = listOf(
    "body", "verse", "h1", "h2", "h3", "h4", "h5", "h6", "em", "strong", "code",
    "codeblock", "pad", "kw", "lit", "num", "com", "quote1", "quote2", "quote3",
    "list1", "list2", "list3", "inset1", "inset2", "inset3", "rule1", "rule2", "rule3",
    "iteminset1", "iteminset2", "iteminset3", "link", "dim", "alert", "noteref",
    "note", "continued",
)

/** A trailing "h" and digit after a digit; the captured digit is the width. */
val WIDE = Regex("""(?<=\d)h(\d)$""")

/**
 * Returns the first newline at or after start, or -1 when there is none or start is past the end.
 */
fun indexOf(sequence: CharSequence, start: Int): Int {
    for (i in start until sequence.length) if (sequence[i] == '\n') return i
    return -1
}

/**
 * A 10000-character span with a newline at b + 6100 becomes [b, b + 6101) and the rest. Splitting
 * stops when no newline follows or it ends the span.
 */
fun prose(s: String, lo: Int, hi: Int): ArrayList<Piece> {
    val out = ArrayList<Piece>()
    var b = lo
    /** Spans longer than 6000 characters are split just after the first newline past that length. */
    while (hi - b > 6000) {
        val e = indexOf(s, b + 6000); if (e < 0) break
        if (e + 1 >= hi) break
        out.add(Piece(b, e + 1, false)); b = e + 1
    }
    out.add(Piece(b, hi, false))
    return out
}

/**
 * "list1h2" gives 2; a name with no such suffix gives 0.
 */
fun width(s: String): Int { val m = WIDE.find(s); return if (m != null) m.groupValues[1].toInt() else 0 }
