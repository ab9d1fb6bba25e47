/*
 * Declares an empty marker type with no methods, so implementing it adds no behavior.
 */
package io.github.mibelia.brevier;

public interface Findable {
}
