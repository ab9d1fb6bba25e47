/*
 * Turns a JSON object of colour strings into the reader's colour ints, one field per named key,
 * all parsed once when the object is built.
 */
package io.github.mibelia.brevier

import android.graphics.Color
import org.json.JSONObject

/** Reader colours, parsed from a JSON object of colour strings. */
class Palette(j: JSONObject) {
    /**
     * A missing key makes getString throw JSONException, and a string Color.parseColor cannot read
     * makes it throw IllegalArgumentException, so one bad entry stops construction.
     */
    val paper = Color.parseColor(j.getString("paper"));     val ink = Color.parseColor(j.getString("ink"))
    val shelf = Color.parseColor(j.getString("shelf"));     val link = Color.parseColor(j.getString("link"))
    val dim = Color.parseColor(j.getString("dim"));         val panel = Color.parseColor(j.getString("panel"))
    val keyword = Color.parseColor(j.getString("keyword")); val literal = Color.parseColor(j.getString("literal"))
    val number = Color.parseColor(j.getString("number"));  val comment = Color.parseColor(j.getString("comment"))
    val rule = Color.parseColor(j.getString("rule"));       val chosen = Color.parseColor(j.getString("chosen"))
    val touched = Color.parseColor(j.getString("touched")); val note = Color.parseColor(j.getString("note"))
    val noteRule = Color.parseColor(j.getString("noteRule"))
}
