/*
 * Enumerates three tap zones: backward, forward and middle.
 */
package io.github.mibelia.brevier;

public enum TapZone {
    BACK,
    FORWARD,
    MIDDLE
}
