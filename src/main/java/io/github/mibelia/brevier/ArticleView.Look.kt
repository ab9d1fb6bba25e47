/*
 * Rendering settings passed to fetch: width, paper, ink, font size, natural flag.
 */
package io.github.mibelia.brevier

class Look(
    val width: Int,
    val paper: Int,
    val ink: Int,
    val fontSize: Float,
    val natural: Boolean,
)
