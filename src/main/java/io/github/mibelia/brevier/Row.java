/*
 * Holds a header flag and an untyped list of cells, keeping the caller's list reference.
 */
package io.github.mibelia.brevier;

import java.util.ArrayList;

public final class Row {
    public final boolean header;
    public final ArrayList cells;

    public Row(boolean header, ArrayList cells) {
        this.header = header;
        this.cells = cells;
    }
}
