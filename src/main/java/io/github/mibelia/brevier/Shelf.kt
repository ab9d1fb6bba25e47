/*
 * Shows a right-edge panel listing `ShelfRow`s in a ListView over a full-size scrim, and hands any
 * tapped non-header row to `pick`. The adapter reads `rows`, `here`, `shares`, `jumps` and
 * `palette` each time it draws a cell, so a change to them shows only once the list redraws.
 * `split` splices marker jumps in after one chapter row, rebuilds `jumps` through `count`, clears
 * `here` and redraws. `jumps` maps row positions to chapter numbers so that `shares` keeps lining
 * up with chapter rows even when marker rows are inserted.
 */
package io.github.mibelia.brevier

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import kotlin.math.max
import kotlin.math.min

// The contents shelf: a fixed-width panel at the right edge over a scrim;
// a tap on the scrim hides it.
class Shelf(
    activity: MainActivity,
    val fonts: Fonts,
    val pick: (ShelfRow) -> Unit,
) : FrameLayout(activity) {

    /**
     * Every row kind reads this in getView, so it must be assigned before the list first draws, or
     * the access throws.
     */
    lateinit var palette: Palette

    val scrim: View = View(activity)
    /**
     * Being clickable, the panel takes taps on its own empty areas, so they don't fall through to
     * the scrim below and hide the shelf.
     */
    val panel = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; isClickable = true }
    val title: TextView
    val list = ListView(activity)

    var rows: List<ShelfRow> = emptyList()
    var here: Int = -1    // the row drawn as chosen, or -1
    /**
     * Indexed by chapter number from `jumps`, not by row position; a missing entry or a value of
     * zero or less draws no bar.
     */
    var shares: FloatArray = FloatArray(0)
    var split: Int = -1              // the chapter the marker rows follow, or -1
    var splitAt: IntArray = IntArray(0) // the marker rows' targets, to spot an unchanged split
    /**
     * Assigning `rows` does not refresh this; only count() rebuilds it, and getOrElse in getView
     * covers a shorter array.
     */
    var jumps: IntArray = IntArray(0)
    // The 0-based running number of each chapter row, used to index `shares`;
    // anything else is -1.
    fun count() {
        // `n++` yields the old value, so rows [Header, Jump, inner Jump, Jump] give [-1, 0, -1,
        // 1].
        var n = 0
        jumps = IntArray(rows.size) { i ->
            val row = rows[i]
            if (row is ShelfRow.Jump && !row.inner) n++ else -1
        }
    }

    init {
        // Starts hidden; `open` reads this same visibility.
        visibility = View.GONE

        // The panel is added after the scrim and so sits on top; only taps outside the panel reach
        // this listener.
        scrim.setOnClickListener { hide() }
        addView(scrim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        title = TextView(activity).apply {
            text = "Contents"
            typeface = fonts.medium
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setPadding(dp(activity, 16f), dp(activity, 14f), dp(activity, 16f), dp(activity, 8f))
        }
        panel.addView(title)

        list.divider = null
        list.adapter = Adapter()
        // getOrNull skips a tapped index beyond `rows`; headers are also disabled in the adapter.
        list.setOnItemClickListener { _, _, index, _ ->
            rows.getOrNull(index)?.let { if (it !is ShelfRow.Header) pick(it) }
        }
        // Zero height with weight 1 gives the list all the height left under the title.
        panel.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        // Fixed width at the right edge, capped at 82% of the screen width.
        val target = min(dp(activity, 320f), (activity.resources.displayMetrics.widthPixels * 0.82f).toInt())
        // For example, if dp(320f) comes to 960px on a 1080px-wide screen, 0.82 × 1080 gives 885,
        // which becomes the width.
        addView(panel, LayoutParams(target, LayoutParams.MATCH_PARENT, Gravity.END))
    }

    val empty: Boolean get() = rows.isEmpty()
    val open: Boolean get() = visibility == View.VISIBLE

    /**
     * Only hides; rows, split and here stay as they were.
     */
    fun hide() { visibility = View.GONE }

    // Sets — or clears, with an empty `marks` — the marker rows inside the
    // shelf: `marks` go right after the `column`-th chapter row. Nothing is
    // rebuilt when (column, targets) is unchanged.
    fun split(column: Int, marks: List<ShelfRow.Jump>) {
        // These targets, together with the column, form the key compared against the last call.
        val targets = marks.map { it.at }.toIntArray()
        // An unchanged call returns here, before `here` is reset.
        if (column == split && targets.contentEquals(splitAt)) return
        // Old marker rows are dropped first, so repeated calls replace markers instead of stacking
        // them.
        rows = rows.filterNot { it is ShelfRow.Jump && it.inner }
        // The `column`-th chapter row (0-based) among the rows left.
        var seen = 0
        // `seen++` runs only for Jump rows because `&&` short-circuits, so column 1 over [Header,
        // Jump, Jump] matches index 2; a negative or too-large column gives -1.
        val at = rows.indexOfFirst { it is ShelfRow.Jump && seen++ == column }
        // Empty `marks` leaves only the removal, which clears the markers.
        if (at >= 0 && marks.isNotEmpty()) rows = rows.subList(0, at + 1) + marks + rows.subList(at + 1, rows.size)
        // When no row matches, split falls back to -1, so a repeat of the same call is not taken
        // as unchanged and runs again.
        split = if (at < 0) -1 else column
        splitAt = if (at < 0) IntArray(0) else targets
        here = -1   // indexes shifted under any on-page position
        count()
        (list.adapter as Adapter).notifyDataSetChanged()
    }

    inner class Adapter : BaseAdapter() {

        override fun getCount() = rows.size
        override fun getItem(position: Int): Any = rows[position]
        override fun getItemId(position: Int): Long = position.toLong()
        /**
         * With a single view type, any recycled TextView can serve every row kind, so each branch
         * sets text, typeface, size, color, padding and background itself.
         */
        override fun getItemViewType(position: Int) = 0
        override fun getViewTypeCount() = 1
        /**
         * Disabled headers can't be tapped.
         */
        override fun isEnabled(position: Int) = rows[position] !is ShelfRow.Header

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val shelf = this@Shelf
            // maxLines and ellipsize are set only when the view is created and then stay with it
            // for every row kind it later shows.
            val cell = (convertView as? TextView) ?: TextView(shelf.context).apply {
                maxLines = 5
                ellipsize = TextUtils.TruncateAt.END
            }
            val side = dp(shelf.context, 16f)

            when (val row = shelf.rows[position]) {
                is ShelfRow.Header -> {
                    cell.text = row.title
                    cell.typeface = shelf.fonts.regular
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                    cell.setTextColor(shelf.palette.dim)
                    cell.setPadding(side, dp(shelf.context, 14f), side, dp(shelf.context, 4f))
                    cell.background = null
                }
                is ShelfRow.Jump -> {
                    cell.text = row.title
                    cell.typeface = shelf.fonts.regular
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    cell.setTextColor(
                        if (row.heading) shelf.palette.ink else shelf.palette.dim,
                    )

                    val mark = row.place?.let {
                        PlaceMark(cell, it, shelf.palette.dim, side)
                    }
                    // The right padding reserves the measured width of "100%" in the mark's paint
                    // plus 8dp, so the title wraps before that space; with no place nothing is
                    // reserved.
                    val width = if (mark != null) {
                        kotlin.math.ceil(mark.paint.measureText("100%")).toInt() + dp(shelf.context, 8f)
                    } else 0

                    // Indented 12dp for each level below the first.
                    cell.setPadding(
                        side + dp(shelf.context, 12f) * (max(0, row.level - 1)),
                        dp(shelf.context, 7f),
                        side + width,
                        dp(shelf.context, 7f),
                    )
                    // Only the chosen row gets a solid fill; the others use pressable.
                    val chosen = if (position == shelf.here) {
                        GradientDrawable().apply { setColor(shelf.palette.chosen) }
                    } else {
                        pressable(shelf.palette.touched, 0f)
                    }

                    // The chapter's share bar, drawn only for a share above zero.
                    val share = shelf.jumps.getOrElse(position) { -1 }
                        .takeIf { it >= 0 }
                        ?.let { shelf.shares.getOrElse(it) { 0f } }
                        ?.takeIf { it > 0f }
                    // listOfNotNull drops a missing mark or share, while `chosen` is always
                    // present.
                    val layers = listOfNotNull<Drawable>(
                        chosen,
                        mark,
                        share?.let {
                            ShareMark(
                                share = it,
                                rule = shelf.palette.rule,
                                ink = shelf.palette.dim,
                                width = dp(shelf.context, 3f),
                                padding = dp(shelf.context, 7f),
                            )
                        },
                    )
                    // When only `chosen` is left it is used directly rather than wrapped in a
                    // one-layer LayerDrawable.
                    cell.background = if (layers.size != 1) LayerDrawable(layers.toTypedArray()) else chosen
                }
                is ShelfRow.Open -> {
                    cell.text = row.title
                    cell.typeface = shelf.fonts.regular
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    cell.setTextColor(if (row.dim) shelf.palette.dim else shelf.palette.ink)
                    cell.setPadding(side, dp(shelf.context, 7f), side, dp(shelf.context, 7f))
                    cell.background = pressable(shelf.palette.touched, 0f)
                }
                is ShelfRow.Note -> {
                    val note = row.note
                    val body = SpannableStringBuilder(note.quote)
                    // The note's own text goes on a new line under the quote,
                    // dimmed and slightly smaller.
                    if (note.text.isNotEmpty()) {
                        // The span start is taken before the append, so both spans cover the
                        // newline and the note text but not the quote.
                        val mark = body.length
                        body.append("\n").append(note.text)
                        body.setSpan(
                            ForegroundColorSpan(shelf.palette.dim), mark, body.length, 0,
                        )
                        body.setSpan(RelativeSizeSpan(0.93f), mark, body.length, 0)
                    }
                    cell.text = body
                    cell.typeface = shelf.fonts.regular
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    // Unplaced notes are dimmed in full, and the note text keeps its own dim span
                    // either way.
                    cell.setTextColor(if (note.placed) shelf.palette.ink else shelf.palette.dim)
                    cell.setPadding(
                        side + dp(shelf.context, 8f),
                        dp(shelf.context, 7f),
                        side,
                        dp(shelf.context, 7f),
                    )
                    // Note rows always have two layers: the press feedback with the NoteMark drawn
                    // over it.
                    cell.background = LayerDrawable(
                        arrayOf<Drawable>(
                            pressable(shelf.palette.touched, 0f),
                            NoteMark(
                                color = if (note.placed) shelf.palette.noteRule else shelf.palette.rule,
                                left = side,
                                width = dp(shelf.context, 3f),
                                inset = dp(shelf.context, 8f),
                            ),
                        ),
                    )
                }
            }
            return cell
        }
    }
}
