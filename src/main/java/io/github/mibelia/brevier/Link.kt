package io.github.mibelia.brevier

import org.json.JSONObject

/** Where a link goes. */
class Link(val target: String) {
    companion object {
        /** A page's link: the offset of its text and its target. */
        @JvmStatic
        fun of(json: JSONObject): Pair<Int, String> = Pair(json.getInt("at"), json.getString("target"))
    }
}
