package io.github.mibelia.brevier

/** A titled address: a chapter, a site page, the next part. */
class Entry(val title: String, val address: String)
