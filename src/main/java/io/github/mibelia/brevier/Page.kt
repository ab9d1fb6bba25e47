/*
 * Holds an article's text with its runs, links, anchors, contents and blocks. anchor returns the
 * first position stored under a name, or null.
 */
package io.github.mibelia.brevier

class Page(val text: String, val runs: List<Run>, val links: List<Pair<Int, String>>, val anchors: List<Pair<String, Int>>, val contents: List<Entry>, val blocks: List<Block>) {

    fun anchor(name: String): Int? = anchors.firstOrNull { it.first == name }?.second
}
