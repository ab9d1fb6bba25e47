package io.github.mibelia.brevier;

import java.util.List;

public final class NoteSpot {
    public final long id;
    public final int from;
    public final int to;
    public final String quote;
    public final String text;
    /**
     * Taken as a List but kept as Object, so callers must cast it back.
     */
    public final Object pictures;

    public NoteSpot(long id, int from, int to, String quote, String text, List pictures) {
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
