/*
 * Immutable value holding two display flags; equality, hashing and the text form all use both
 * flags, so instances with equal flags compare equal and hash alike.
 */
package io.github.mibelia.brevier;

/**
 * The display mode: whether it is dark and whether it asks for high contrast.
 */
public final class Theme {
    public final boolean dark;
    public final boolean high;

    public Theme(boolean dark, boolean high) {
        this.dark = dark;
        this.high = high;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Theme)) {
            return false;
        }
        Theme theme = (Theme) o;
        if (this.dark != theme.dark) {
            return false;
        }
        return high == theme.high;
    }

    @Override
    public final int hashCode() {
        // Combines both flags, e.g. dark true and high false gives 1231 * 31 + 1237 = 39398.
        int result = Boolean.hashCode(dark) * 31;
        return Boolean.hashCode(high) + result;
    }

    @Override
    public final String toString() {
        return "Theme(dark=" + dark + ", high=" + high + ")";
    }
}
