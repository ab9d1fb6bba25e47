package io.github.mibelia.brevier

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.widget.TextView

/**
 * A text mark drawn right-aligned on the view's first baseline, inset by [right] from the
 * drawable's right edge, in the view's own text size and typeface.
 */
class PlaceMark(val view: TextView, val text: String, color: Int, val right: Int) : Drawable() {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textSize = view.textSize
        typeface = view.typeface
        // Tabular figures give every digit the same width, so a right-aligned number keeps its
        // edge as its digits change.
        fontFeatureSettings = "tnum"
        textAlign = Paint.Align.RIGHT
    }

    override fun draw(canvas: Canvas) {
        // A negative baseline means the view has none yet; there is nothing to draw then.
        val baseline = view.baseline
        if (baseline < 0) return
        // The inset is taken from the right edge because the text is right-aligned; the view's
        // baseline is relative to the drawable's top.
        canvas.drawText(text, (bounds.right - right).toFloat(), (bounds.top + baseline).toFloat(), paint)
    }

    /**
     * Alpha and colour filters are ignored; only the paint colour decides how the mark looks.
     */
    override fun setAlpha(a: Int) {}
    override fun setColorFilter(cf: ColorFilter?) {}
    @Suppress("DEPRECATION")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
