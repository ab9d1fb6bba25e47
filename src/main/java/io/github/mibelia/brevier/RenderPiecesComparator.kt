/*
 * Orders elements by a key that depends on kind: kinds 0–2 compare a position field, and any other
 * kind ranks style names by their place in PRIORITY.
 */
package io.github.mibelia.brevier

class RenderPiecesComparator(private val kind: Int) : Comparator<Any> {
    override fun compare(o1: Any, o2: Any): Int {
        // kind fixes the element type; a list of any other type fails its cast.
        when (kind) {
            0 -> return compareValues((o1 as Block).at, (o2 as Block).at)
            1 -> return compareValues((o1 as NoteSpot).from, (o2 as NoteSpot).from)
            2 -> return compareValues((o1 as Hit).at, (o2 as Hit).at)
            else -> {
                // The WIDE suffix is stripped first, so "list2h3" ranks as "list2", which is 21.
                // Names not in PRIORITY get Int.MAX_VALUE, tie with one another and sort last.
                val i = PRIORITY.indexOf((o1 as String).replace(WIDE, "")).let { if (it < 0) Int.MAX_VALUE else it }
                val j = PRIORITY.indexOf((o2 as String).replace(WIDE, "")).let { if (it < 0) Int.MAX_VALUE else it }
                return compareValues(i, j)
            }
        }
    }
}
