/*
 * Turns server JSON into Page and Loaded values, and also holds standalone helpers for formulas,
 * tap regions, content URIs and old-file cleanup. Parsing starts in the two-argument of, which
 * calls the one-argument of for the nested page. Both use map and entry for arrays, and text for
 * optional strings. No state is shared between the helpers.
 */
package io.github.mibelia.brevier

import android.content.Context
import android.graphics.RectF
import android.net.Uri
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// Strips enclosing braces and a leading \displaystyle from a formula.
fun bareFormula(formula: String): String {
    var s = formula.trim()
    // Only a fully braced formula is unwrapped, e.g. "{ \displaystyle x^2 }" becomes "x^2", while
    // "\displaystyle x" comes back unchanged.
    if (s.startsWith("{") && s.endsWith("}")) {
        s = s.substring(1, s.length - 1).trim()
        if (s.startsWith("\\displaystyle")) {
            s = s.substring("\\displaystyle".length)
        }
        s = s.trim()
    }
    return s
}

fun entry(json: JSONObject): Entry =
    Entry(json.getString("title"), json.getString("address"))

fun <T> map(array: JSONArray, transform: (Any) -> T): ArrayList<T> {
    val list = ArrayList<T>(10)
    for (i in 0 until array.length()) {
        // Elements are passed untyped, so a transform that casts with "as" throws
        // ClassCastException on an element of another type.
        list.add(transform(array.get(i)))
    }
    return list
}

fun of(json: JSONObject): Page {
    // The text and all five arrays are required, and getString or getJSONArray throws
    // JSONException if any is absent.
    val text = json.getString("text")
    val runs = map(json.getJSONArray("runs")) { Run.of(it as JSONObject) }
    val links = map(json.getJSONArray("links")) { Link.of(it as JSONObject) }
    val anchors = map(json.getJSONArray("anchors")) { Anchor.of(it as JSONObject) }
    val contents = map(json.getJSONArray("contents")) { entry(it as JSONObject) }
    val blocks = map(json.getJSONArray("blocks")) { Block.of(it as JSONObject) }
    return Page(text, runs, links, anchors, contents, blocks)
}

// Deletes the directory's files last modified more than an hour ago.
fun sweep(dir: File) {
    // 3600000 ms is one hour.
    val cutoff = System.currentTimeMillis() - 3600000L
    // listFiles gives null when dir is not a readable directory, so nothing is deleted.
    val files = dir.listFiles() ?: return
    val old = ArrayList<File>()
    for (file in files) {
        if (file.lastModified() < cutoff) {
            old.add(file)
        }
    }
    for (file in old) {
        // The result of delete is not checked, so a file that can't be removed is skipped
        // silently.
        file.delete()
    }
}

// The side columns page back and forward (swapped when reversed); the middle
// column is split into three rows.
fun tapZones(width: Float, height: Float, inset: Float, reversed: Boolean): List<Pair<TapZone, RectF>> {
    // For width 300, height 600 and inset 10, the sides are x 10..100 and 200..290, and the middle
    // rows are y 0..200, 200..400 and 400..600. The inset trims only the outer edges.
    val columnWidth = width / 3.0f
    val left = RectF(inset, 0.0f, columnWidth, height)
    val rightStart = width - columnWidth
    val right = RectF(rightStart, 0.0f, width - inset, height)
    val rowHeight = height / 3.0f
    val bottomStart = height - rowHeight
    return listOf(
        Pair(TapZone.BACK, if (reversed) right else left),
        Pair(TapZone.FORWARD, if (!reversed) right else left),
        Pair(TapZone.FORWARD, RectF(columnWidth, 0.0f, rightStart, rowHeight)),
        Pair(TapZone.MIDDLE, RectF(columnWidth, rowHeight, rightStart, bottomStart)),
        Pair(TapZone.FORWARD, RectF(columnWidth, bottomStart, rightStart, height))
    )
}

// Returns the string under the key, or null when it is missing, null or empty.
fun text(json: JSONObject, key: String): String? {
    // isNull is true both for an absent key and for JSON null, so a null value never comes back as
    // the text "null".
    if (!json.isNull(key)) {
        val value = json.optString(key)
        if (value.length != 0) {
            return value
        }
    }
    return null
}

fun uri(context: Context, file: File): Uri =
    Uri.Builder()
        .scheme("content")
        .authority(context.packageName + ".shared")
        .appendPath(file.name)
        .build()

fun of(json: JSONObject, asked: String): Loaded {
    // Apart from the required "page" object, each field falls back to a default. Absent arrays
    // become empty lists and absent objects become null.
    val ok = json.optBoolean("ok")
    val address = json.optString("address", asked)
    val external = json.optString("external", "")
    val title = if (ok) json.optString("title") else json.optString("headline")
    val listing = json.optBoolean("listing")
    val served = json.optBoolean("served")
    val copy = text(json, "copy")
    val isInternal = json.optBoolean("internal")
    val anchor = text(json, "anchor")
    val site: List<Entry> =
        json.optJSONArray("site")?.let { array -> map(array) { entry(it as JSONObject) } } ?: emptyList()
    val feeds: List<Entry> =
        json.optJSONArray("feeds")?.let { array -> map(array) { entry(it as JSONObject) } } ?: emptyList()
    val directory = json.optJSONObject("directory")?.let { entry(it) }
    val project = text(json, "project")
    val check = text(json, "check")
    val page = of(json.getJSONObject("page"))
    val offer = text(json, "offer")
    val ways: List<Entry> =
        json.optJSONArray("ways")?.let { array -> map(array) { entry(it as JSONObject) } } ?: emptyList()
    // at is null only when "continue" is absent; if "continue" exists without "at", optInt gives
    // 0.
    val at: Int? = json.optJSONObject("continue")?.optInt("at")
    val share = json.optJSONObject("continue")?.optInt("share") ?: 0
    val next = json.optJSONObject("next")?.let { entry(it) }
    return Loaded(
        ok, address, external, title, listing, served, copy, isInternal, anchor, site, feeds, directory,
        project, check, page, offer, ways, at, share, next
    )
}
