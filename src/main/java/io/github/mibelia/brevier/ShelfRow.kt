package io.github.mibelia.brevier

/**
 * getView's `when` handles every subclass, so a new kind of row needs a branch there.
 */
sealed class ShelfRow {
    class Header(val title: String) : ShelfRow()

    /**
     * Only rows with `inner` false count as chapters for share bars and for `split`'s column.
     */
    class Jump(
        val title: String,
        val level: Int,
        val at: Int,            // the jump's target
        val heading: Boolean,   // drawn in full ink rather than dimmed
        val place: String?,     // short location label, or null
        val inner: Boolean,     // true for a marker row placed by Shelf.split
    ) : ShelfRow()

    class Note(val note: NoteSpot) : ShelfRow()

    class Open(val system: SystemSpot, val title: String, val dim: Boolean) : ShelfRow()
}
