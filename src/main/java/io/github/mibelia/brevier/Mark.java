/*
 * Carries a level, title, position and heading flag as final fields set once by the constructor.
 */
package io.github.mibelia.brevier;

public final class Mark {
    public final int level;
    public final String title;
    public final int at;
    public final boolean heading;

    public Mark(int level, String title, int at, boolean heading) {
        this.level = level;
        this.title = title;
        this.at = at;
        this.heading = heading;
    }
}
