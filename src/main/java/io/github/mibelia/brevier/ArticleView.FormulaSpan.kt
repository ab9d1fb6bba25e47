/*
 * Draws an image block inline within text as a replacement span. Until `bitmap` is set, the span
 * measures and draws the fallback string in its own ink. Once it is set, getSize widens the line's
 * font metrics so the bitmap hangs `depth` pixels below the baseline, and draw places it there.
 * Both paths record the drawn area in `box`, which draw then reuses to paint the highlight
 * whenever `found` holds a colour. Sources with the formula data-URI prefix are drawn through a
 * filter that recolours them in the palette's ink.
 */
package io.github.mibelia.brevier

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan

class FormulaSpan(
    private val articleView: ArticleView,
    private val block: Block.Image,
    private val fallback: String,
    private val ink: Int,
) : ReplacementSpan(), Findable {
    /**
     * Null means the fallback path in both draw and getSize.
     */
    var bitmap: Bitmap? = null
    /**
     * Pixels of the bitmap that lie below the baseline.
     */
    var depth = 0
    var busy = false
    /**
     * Highlight colour; zero means unmarked. Its own alpha is replaced when drawn.
     */
    var found = 0
    private val marker = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reused across calls and reset on every draw before the mark uses it.
     */
    private val box = RectF()

    override fun draw(
        canvas: Canvas, text: CharSequence?, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint,
    ) {
        val bmp = bitmap
        if (bmp == null) {
            // Bitmap not ready yet: draw the fallback text in our own ink.
            val saved = paint.color
            paint.color = ink
            val drawY = y.toFloat()
            canvas.drawText(fallback, x, drawY, paint)
            paint.color = saved
            // The fallback's box runs from the font's ascent to its descent around the baseline.
            box.set(x, drawY + paint.ascent(), x + paint.measureText(fallback), drawY + paint.descent())
        } else {
            // The metrics allocate `depth` px below the baseline;
            // sit the whole image on that line, not on the host's.
            box.set(x, (y + depth - bmp.height).toFloat(), x + bmp.width, (y + depth).toFloat())
            val tinted = block.source.startsWith("data:image/svg+xml;formula=1;")
            // These formula bitmaps are re-inked in our own ink.
            canvas.drawBitmap(bmp, x, (y + depth - bmp.height).toFloat(), if (tinted) inkOnly else null)
        }
        // A found formula wears the mark: a dim tint plus an outline.
        if (found != 0) {
            marker.run {
                style = Paint.Style.FILL
                color = found
                // This fixed alpha overrides whatever alpha `found` carried.
                alpha = 0x66
            }
            canvas.drawRect(box, marker)
            val segment = 1.5f * articleView.resources.displayMetrics.density
            marker.style = Paint.Style.STROKE
            marker.strokeWidth = segment
            marker.alpha = 0xff
            // Outsetting by half the stroke puts the outline's inner edge on the fill's edge.
            box.inset(-segment / 2, -segment / 2)
            canvas.drawRect(box, marker)
        }
    }

    override fun getSize(
        paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?,
    ): Int {
        val bmp = bitmap
        // Without a bitmap, fm is left untouched and only the fallback's width counts.
        if (bmp == null) return paint.measureText(fallback).toInt()
        fm?.let {
            val ref = paint.fontMetricsInt
            // Example: a bitmap 40 px high with depth 8 gives ascent -32 and descent 8. The line
            // grows only where these exceed the font's own metrics.
            val ascent = depth - bmp.height
            it.ascent = minOf(ref.ascent, ascent)
            it.top = minOf(ref.top, ascent)
            it.descent = maxOf(ref.descent, depth)
            it.bottom = maxOf(ref.bottom, depth)
        }
        return bmp.width
    }

    // The re-ink filter: every pixel takes our ink's colour, and its
    // alpha grows as its brightness moves from the paper's to the ink's.
    private val inkOnly: Paint = Paint().apply {
        val palette = articleView.palette
        val paperSum = Color.red(palette.paper) + Color.green(palette.paper) + Color.blue(palette.paper)
        val inkColor = palette.ink
        val inkSum = Color.red(inkColor) + Color.green(inkColor) + Color.blue(inkColor)
        // Equal sums would divide by zero, so the spread falls back to 1.
        val spread = if (paperSum == inkSum) 1f else (paperSum - inkSum).toFloat()
        // Alpha = 255·(paperSum − sum)/spread, and the source alpha is ignored. With white paper
        // and black ink, k = −1/3: a black pixel gets 255 and a mid grey (sum 384) about 127.
        val k = -255f / spread
        colorFilter = ColorMatrixColorFilter(
            floatArrayOf(
                0f, 0f, 0f, 0f, Color.red(inkColor).toFloat(),
                0f, 0f, 0f, 0f, Color.green(inkColor).toFloat(),
                0f, 0f, 0f, 0f, Color.blue(inkColor).toFloat(),
                k, k, k, 0f, paperSum * 255f / spread,
            ),
        )
    }
}
