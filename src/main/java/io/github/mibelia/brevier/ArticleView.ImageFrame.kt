/*
 * A frame holds one image block and moves through three states. load swaps in a loading caption
 * and asks articleView.fetch for the source at the current look. On reply it shows the bitmap or
 * falls back to idle with the trouble text, and idle's dashed box calls load again on tap. The
 * busy flag keeps a second fetch from starting while one is pending. Every result is applied
 * through hold, so a frame lying wholly above the visible top is compensated for the height it
 * gains.
 */
package io.github.mibelia.brevier

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * An image block: a caption while it loads, the picture once fetched,
 * or a dashed box that loads it again when tapped.
 */
class ImageFrame(
    private val articleView: ArticleView,
    context: Context,
    val block: Block.Image,
) : LinearLayout(context) {
    /**
     * True from the start of load until its fetch callback runs.
     */
    var busy = false

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }

    /**
     * Builds the dimmed, slightly smaller reader-font line shown while loading.
     */
    private fun caption(line: String): TextView = TextView(context).apply {
        text = line
        setTextColor(articleView.palette.dim)
        typeface = articleView.fonts.pick(false, 400, false, articleView.metrics.reader.face).typeface
        setTextSize(TypedValue.COMPLEX_UNIT_PX, articleView.metrics.text * 0.85f)
        val unit = articleView.metrics.unit
        setPadding(0, (4f * unit).toInt(), 0, (6f * unit).toInt())
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
    }

    fun idle(trouble: String?) {
        removeAllViews()
        // Example: a 200-character alt becomes its first 159 characters, trimmed, plus an
        // ellipsis, so the label's alt never exceeds 160 characters.
        val label = if (block.alt.isEmpty()) {
            "image"
        } else {
            // Long alt texts are cut short with an ellipsis.
            val alt = if (block.alt.length > 160) block.alt.take(159).trimEnd() + "\u2026" else block.alt
            "image: $alt"
        }
        val view = TextView(context)
        // A trouble text, when given, goes on its own line above the label.
        view.text = if (trouble != null) "$trouble\n$label" else label
        view.gravity = Gravity.CENTER
        view.setTextColor(articleView.palette.dim)
        view.typeface = articleView.fonts.regular
        view.textSize = 0f
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, articleView.metrics.text * 0.85f)
        val unit = articleView.metrics.unit
        val side = (14f * unit).toInt()
        val edge = (20f * unit).toInt()
        view.setPadding(side, edge, side, edge)
        view.background = GradientDrawable().apply {
            // Never thinner than one pixel, even when unit rounds down to zero.
            val strokeWidth = maxOf(1, (1f * articleView.metrics.unit).toInt())
            val dim = articleView.palette.dim
            val dashUnit = articleView.metrics.unit
            // Dashes are 4 units long with 3-unit gaps.
            setStroke(strokeWidth, dim, 4f * dashUnit, 3f * dashUnit)
            cornerRadius = 6f * articleView.metrics.unit
        }
        view.setOnClickListener { load() }
        addView(
            view,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
    }

    fun load() {
        // Repeated taps while a fetch is pending are ignored.
        if (busy) return
        busy = true
        removeAllViews()
        addView(caption("loading the image\u2026"))
        articleView.fetch(block.source, articleView.look(false)) { decoded ->
            busy = false
            val bitmap = decoded.bitmap
            hold {
                if (bitmap == null) {
                    idle(decoded.trouble)
                } else {
                    removeAllViews()
                    addView(ImageView(context).apply { setImageBitmap(bitmap) })
                }
            }
        }
    }

    // Runs a change that may resize this frame. When the frame lies above
    // the visible top, the height it gains is scrolled by afterwards, with
    // dragging switched off meanwhile.
    private fun hold(change: () -> Unit) {
        // Sampled before the change, since the change alters this frame's size.
        val above = bottom <= articleView.visibleTop()
        val before = height
        change()
        if (above) {
            // Fires on the next layout pass only, because it removes itself first.
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
                ) {
                    v.removeOnLayoutChangeListener(this)
                    // The previous dragging value is put back right after the scroll.
                    val dragging = articleView.dragging
                    articleView.dragging = false
                    // Here top and bottom are the listener's new bounds. Example: 48 px before and
                    // 300 px after gives scrollBy(0, 252).
                    this@ImageFrame.scrollBy(0, bottom - top - before)
                    articleView.dragging = dragging
                }
            })
        }
    }
}
