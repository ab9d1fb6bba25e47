/*
 * Hit holds a position and a from–to range; a Cell takes its position from its table's at.
 */
package io.github.mibelia.brevier

abstract class Hit(val at: Int, val from: Int, val to: Int) {
    class Text(at: Int, from: Int, to: Int) : Hit(at, from, to)

    class Cell(val table: Block.Table, val cell: Int, from: Int, to: Int) : Hit(table.at, from, to)
}
