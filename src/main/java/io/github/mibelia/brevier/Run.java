package io.github.mibelia.brevier;

import java.util.List;

public final class Run {
    /**
     * Neither bound is checked, so an end below start is accepted.
     */
    public final int start;
    public final int end;
    public final List styles;

    public Run(int start, int end, List styles) {
        this.start = start;
        this.end = end;
        this.styles = styles;
    }
}
