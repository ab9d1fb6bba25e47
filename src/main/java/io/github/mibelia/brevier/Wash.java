/*
 * Pairs two int values, a color and a rule, set once in the constructor.
 */
package io.github.mibelia.brevier;

public final class Wash {
    public final int color;
    public final int rule;

    public Wash(int color, int rule) {
        this.color = color;
        this.rule = rule;
    }
}
