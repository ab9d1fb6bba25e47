package io.github.mibelia.brevier

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.Spannable
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import kotlin.math.max
import kotlin.math.min

/**
 * ornaments behind the glyphs of a TextView. drawn before super.onDraw so the
 * ink stays fully readable on top.
 *
 * - Wash: filled rect under a run's characters, with an optional rule along
 *   its bottom edge
 */
open class Washed(context: Context) : TextView(context) {

    /** Drop every mark and wash and tint. */
    fun clearMarks() {
        val sp = text as? Spannable ?: return
        for (fs in sp.getSpans(0, sp.length, Findable::class.java)) (fs as ArticleView.FormulaSpan).found = 0
        // Only spans added by mark are removed here; other Wash spans stay.
        for (g in found) sp.removeSpan(g)
        found.clear()
    }

    /**
     * Wash + tint one run: its formula spans get the found value, and the
     * characters are drawn in the given colour.
     */
    fun mark(start: Int, end: Int, found: Int, color: Int) {
        val sp = text as? Spannable ?: return
        for (fs in sp.getSpans(start, end, Findable::class.java)) (fs as ArticleView.FormulaSpan).found = found
        val w = Wash(found, 0)
        val c = ForegroundColorSpan(color)
        sp.setSpan(w, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sp.setSpan(c, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        this.found.add(w); this.found.add(c)
    }

    @JvmField val wash = Paint()
    @JvmField val face = TextPaint()
    @JvmField val probe = Paint.FontMetricsInt()
    @JvmField val found = ArrayList<Any>()

    public final override fun onDraw(canvas: Canvas) {
        val layout = layout
        val sp = text as? Spanned
        if (layout != null && sp != null) {
            val washes = sp.getSpans(0, sp.length, Wash::class.java)
            if (washes.isNotEmpty()) {
                canvas.save()
                // Layout coordinates start inside the padding.
                canvas.translate(totalPaddingLeft.toFloat(), totalPaddingTop.toFloat())
                for (w in washes) {
                    val a = sp.getSpanStart(w); val b = sp.getSpanEnd(w)
                    // Spans that are not attached or cover no characters are skipped.
                    if (a < 0 || a >= b) continue
                    // the wash is sized by the face in effect at the run's first char
                    face.set(paint)
                    // the last face span covering the first char wins
                    sp.getSpans(a, a + 1, FaceSpan::class.java).lastOrNull()?.apply(face)
                    face.getFontMetricsInt(probe)
                    wash.color = w.color
                    val pad = face.textSize * 0.08f
                    // b at the very end of a line can resolve to the next line; that line then
                    // gives from >= to and is skipped below.
                    for (ln in layout.getLineForOffset(a)..layout.getLineForOffset(b)) {
                        val ls = layout.getLineStart(ln); val le = layout.getLineEnd(ln)
                        val from = max(a, ls); val to = min(b, le)
                        if (from >= to) continue
                        val xL = layout.getPrimaryHorizontal(from)
                        val xR = when {
                            // run continues past a wrap: wash to the line's right edge
                            to >= le && b > to -> layout.getLineRight(ln)
                            // run ends with the line
                            to == le -> layout.getLineRight(ln)
                            else -> layout.getPrimaryHorizontal(to)
                        }
                        val base = layout.getLineBaseline(ln).toFloat()
                        // min/max keep the rectangle the right way round when right-to-left text
                        // puts xL past xR. The pad widens each side by 8% of the text size, e.g.
                        // 3.2px at 40px.
                        canvas.drawRect(min(xL, xR) - pad, base + probe.ascent,
                            max(xL, xR) + pad, base + probe.descent, wash)
                        if (w.rule != 0) {
                            wash.color = w.rule
                            // The rule is at least 1px thick, e.g. 2.8px at 40px. It sits inside
                            // the wash and ends at the descent.
                            val th = max(1f, face.textSize * 0.07f)
                            val y = base + probe.descent
                            canvas.drawRect(min(xL, xR) - pad, y - th,
                                max(xL, xR) + pad, y, wash)
                            // The wash colour is set back so the next line of the same run fills
                            // in the wash colour, not the rule colour.
                            wash.color = w.color
                        }
                    }
                }
                canvas.restore()
            }
        }
        super.onDraw(canvas)
    }
}
