/*
 * Cuts the range [p1, p2) into pieces, each flagged as body text or not. With styles on, it walks
 * the page one line at a time and classifies each line by its run styles. A new piece starts
 * wherever a non-blank line's classification differs from the last non-blank line. Without styles,
 * the plain text is cut by length alone and no piece is flagged.
 */
package io.github.mibelia.brevier

class ProseCutter(private val styled: Boolean, private val page: Page, private val plainText: String) : (Int, Int) -> List<Piece> {
    override fun invoke(p1: Int, p2: Int): List<Piece> {
        return if (styled) {
            val s = page.text; val out = ArrayList<Piece>(); var last = p1; var prevBody: Boolean? = null; var r = 0
            var i = p1
            while (i < p2) {
                // indexOf returns -1 when no newline follows, so the line then ends at p2. A
                // newline at or past p2 also clips the line to p2.
                val nl = indexOf(s, i); val end = if (nl in i until p2) nl + 1 else p2
                // r only moves forward, so this assumes runs are in order of position.
                while (r < page.runs.size && page.runs[r].end <= i) r++
                // The styles of the first run overlapping this line that has any.
                var bold = emptyList<String>(); var j = r
                while (j < page.runs.size && page.runs[j].start < end) { if (page.runs[j].styles.isNotEmpty()) { bold = page.runs[j].styles; break }; j++ }
                // Blank lines don't vote; a switch between body and other text starts a new piece.
                val blank = end - i <= 1 && bold.none { it == "pad" || it == "codeblock" }
                val body = "body" in bold && bold.none { it.startsWith("list") || it == "note" }
                if (!blank) {
                    // Blank lines before the switch stay with the earlier piece, because the cut
                    // falls at the start of the new non-blank line.
                    if (prevBody != null && prevBody != body) { out.addAll(prose(s, last, i).map { Piece(it.start, it.end, prevBody!!) }); last = i }
                    prevBody = body
                }
                i = end
            }
            // If every line was blank, the tail is flagged false.
            val b = prevBody ?: false
            if (p2 > last) out.addAll(prose(s, last, p2).map { Piece(it.start, it.end, b) })
            out
        } else prose(plainText, p1, p2)
    }
}
