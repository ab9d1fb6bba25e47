package io.github.mibelia.brevier

import org.json.JSONObject

/** A named place in a page's text. */
object Anchor {
    /** The anchor's name and its text offset. */
    fun of(json: JSONObject): Pair<String, Int> = Pair(json.getString("name"), json.getInt("at"))
}
