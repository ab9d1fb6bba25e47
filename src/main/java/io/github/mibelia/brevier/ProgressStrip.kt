package io.github.mibelia.brevier

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/**
 * The reader's progress strip: a line showing how far along the reader is, with dots for marks
 * and small squares for notes.
 */
class ProgressStrip(activity: MainActivity) : View(activity) {
    /** Current position, total length and mark positions; null when there is nothing to show. */
    var source: () -> Triple<Int, Int, List<Int>>? = { null }
    /** Positions of notes along the same scale as [source]. */
    var notes: () -> List<Int> = { emptyList() }
    var palette: Palette? = null ; set(value) { field = value; value?.let { setBackgroundColor(it.paper) }; invalidate() }
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private fun dp(context: Context, v: Float): Float = v * context.resources.displayMetrics.density
    /**
     * The reference is clamped to 0..position, so out-of-range values pin to the ends. Position
     * 200, reference 50, width 100 gives lo + 25.
     */
    private fun xPosition(lo: Float, width: Float, position: Int, reference: Int) =
        (reference.coerceIn(0, position).toFloat() / position) * width + lo

    override fun onDraw(canvas: Canvas) {
        // A limit of zero or less would divide by zero in xPosition, so nothing is drawn.
        val p = palette ?: return; val (page, limit, marks) = source() ?: return; if (limit <= 0) return
        // Width is kept at least 1 so a view narrower than its padding still maps positions.
        val pad = dp(context, 14f); val lo = pad; val width = (width - 2 * pad).coerceAtLeast(1f); val centre = height / 2f
        paint.color = p.rule; paint.strokeWidth = dp(context, 1f); canvas.drawLine(lo, centre, lo + width, centre, paint)
        paint.color = p.dim; paint.strokeWidth = dp(context, 2f)
        canvas.drawLine(lo, centre, xPosition(lo, width, limit, page), centre, paint)
        val dot = dp(context, 1.6f)
        // Setting the colour resets alpha, so alpha must be set after it. Marks at or before the
        // page are drawn stronger than those ahead.
        for (mark in marks) { paint.color = p.dim; paint.alpha = if (mark <= page) 230 else 110
            canvas.drawCircle(xPosition(lo, width, limit, mark), centre, dot, paint) }
        paint.alpha = 255; val half = dp(context, 2.4f); paint.color = p.noteRule
        for (note in notes()) { val nx = xPosition(lo, width, limit, note)
            // A small square centred on each note's position.
            canvas.drawRect(nx - half, centre - half, nx + half, centre + half, paint) }
    }
}
