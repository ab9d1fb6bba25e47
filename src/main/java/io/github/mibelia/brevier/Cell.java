/*
 * Holds a cell's text plus untyped run and link lists; the constructor keeps the given list
 * references without copying.
 */
package io.github.mibelia.brevier;

import java.util.ArrayList;

public final class Cell {
    public final String text;
    public final ArrayList runs;
    public final ArrayList links;

    public Cell(String text, ArrayList runs, ArrayList links) {
        this.text = text;
        this.runs = runs;
        this.links = links;
    }
}
