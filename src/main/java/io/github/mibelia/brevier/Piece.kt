package io.github.mibelia.brevier

/** A stretch of a page's text, from start to end, and whether it is body text. */
class Piece(val start: Int, val end: Int, val body: Boolean)
