/*
 * Builds its whole view tree in init. A thin rule in the note colour sits on the left, followed by
 * a vertical body holding the note's text, if any, and one image per picture. Each picture is
 * fetched asynchronously at the shelf's inner width. On arrival it is scaled to that width and
 * capped in height, and a failed fetch leaves only the padded empty slot. A touch listener records
 * the raw down position without consuming the event. The click listener that follows then opens
 * the host's note menu at that point.
 */
package io.github.mibelia.brevier

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A note beside its text: a rule in the note colour and a rounded
 * shelf holding the note's text and pictures. A tap opens the note's menu.
 */
class NoteCard(private val articleView: ArticleView, context: Context, val at: Int, val note: NoteSpot) :
    LinearLayout(context) {
    init {
        orientation = HORIZONTAL
        // The rule is 3 units wide but never under 2 px.
        addView(
            View(context).apply { setBackgroundColor(articleView.palette.noteRule) },
            LayoutParams(maxOf(2, (3f * articleView.metrics.unit).toInt()), ViewGroup.LayoutParams.MATCH_PARENT),
        )
        val body = LinearLayout(context).apply {
            orientation = VERTICAL
            val px = (10f * articleView.metrics.unit).toInt()
            setPadding(px, (6f * articleView.metrics.unit).toInt(), px, (8f * articleView.metrics.unit).toInt())
        }
        addView(body, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        background = GradientDrawable().apply {
            setColor(articleView.palette.shelf)
            val r = 6f * articleView.metrics.unit
            // Radii run top-left, top-right, bottom-right, bottom-left, so only the right-hand
            // corners are rounded.
            cornerRadii = floatArrayOf(0f, 0f, r, r, r, r, 0f, 0f)
        }
        // Clips the rule and children to the rounded background.
        clipToOutline = true
        if (note.text.isNotEmpty()) {
            body.addView(
                TextView(context).apply {
                    text = note.text
                    setTextColor(articleView.palette.ink)
                    typeface = articleView.fonts.pick(false, 400, false, articleView.metrics.reader.face).typeface
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, articleView.metrics.text * 0.85f)
                    setLineSpacing(0f, 1.25f)
                },
            )
        }
        // Pictures fit the shelf's inner width.
        val shelf = articleView.columnWidth() - maxOf(2, (3f * articleView.metrics.unit).toInt())
        // Subtracts the body's side padding, computed as in the body setup above, so both must
        // change together.
        val textWidth = shelf - 2 * (10f * articleView.metrics.unit).toInt()
        for (src in note.pictures) {
            val view = ImageView(context).apply {
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_START
                contentDescription = "Your picture"
                setOnClickListener { articleView.zoomNote(src) }
            }
            body.addView(
                FrameLayout(context).apply {
                    addView(view, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ))
                    // Uses the current paper but ink 0, the text size and natural off.
                    val look = articleView.look(false)
                    articleView.fetch(
                        src,
                        Look(textWidth, look.paper, 0, articleView.metrics.text, false),
                    ) { decoded ->
                        val bitmap = decoded.bitmap
                        if (bitmap != null) {
                            // Example: 300 px wide at unit 2 gives 600, capped by textWidth 500.
                            // The height of 200 then becomes 200·500/300 = 333. Long arithmetic
                            // prevents overflow, and maxOf(1) guards a zero width.
                            var shownWidth = minOf((bitmap.width * articleView.metrics.unit).toInt(), textWidth)
                            var shownHeight = (bitmap.height.toLong() * shownWidth / maxOf(1, bitmap.width)).toInt()
                            // A picture is never taller than eighteen text sizes.
                            val tallest = (articleView.metrics.text * 18f).toInt()
                            // With text 16, tallest is 288. 333 exceeds it, so the width becomes
                            // 500·288/333 = 432 and the height 288, keeping the aspect ratio.
                            if (shownHeight > tallest) {
                                shownWidth = maxOf(1, (shownWidth.toLong() * tallest / shownHeight).toInt())
                                shownHeight = tallest
                            }
                            view.setImageBitmap(bitmap)
                            view.layoutParams = FrameLayout.LayoutParams(shownWidth, shownHeight)
                        }
                    }
                    // Spaces each picture 6 units below whatever precedes it.
                    setPadding(0, (6f * articleView.metrics.unit).toInt(), 0, 0)
                },
            )
        }
        // A note with no text is described as a picture.
        contentDescription = "Your note: ${note.text.ifEmpty { "a picture" }}"
        // Remember where the finger went down, so the menu opens there.
        var x = 0
        var y = 0
        setOnTouchListener { _, ev ->
            if (ev.action == MotionEvent.ACTION_DOWN) {
                x = ev.rawX.toInt()
                y = ev.rawY.toInt()
            }
            // Returning false lets the click still be delivered.
            false
        }
        // Uses the last recorded down position, which is zero until a touch arrives.
        setOnClickListener { articleView.host.noteMenu(note.id, x, y) }
    }
}
