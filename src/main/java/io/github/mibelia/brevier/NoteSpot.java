package io.github.mibelia.brevier;

import java.util.List;

public final class NoteSpot {
    public final long id;
    public final int from;
    public final int to;
    public final String quote;
    public final String text;
    /** The paths of the note's pictures. */
    public final List<String> pictures;

    public NoteSpot(long id, int from, int to, String quote, String text, List<String> pictures) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.quote = quote;
        this.text = text;
        this.pictures = pictures;
    }

    /** Placed when the spot starts at a non-negative offset and spans a non-empty range. */
    public final boolean getPlaced() {
        // For example, from 2 and to 5 is placed, while from 3 and to 3, or from -1, is not.
        return from >= 0 && to > from;
    }
}
