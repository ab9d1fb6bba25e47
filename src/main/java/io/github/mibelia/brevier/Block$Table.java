package io.github.mibelia.brevier;

import java.util.ArrayList;

public final class Block$Table extends Block {
    /**
     * Raw list held by the reference passed in, so later changes by the caller show here.
     */
    public final ArrayList align;
    public final ArrayList rows;

    public Block$Table(int at, ArrayList align, ArrayList rows) {
        super(at);
        this.align = align;
        this.rows = rows;
    }
}
