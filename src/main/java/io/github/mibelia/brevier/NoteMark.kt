/*
 * A Drawable that fills a vertical bar with color. The bar starts left pixels from the bounds'
 * left edge, is width pixels wide and is inset top and bottom. Alpha and color filter calls are
 * ignored.
 */
package io.github.mibelia.brevier

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class NoteMark(val color: Int, val left: Int, val width: Int, val inset: Int) : Drawable() {
    val paint = Paint()
    override fun draw(canvas: Canvas) {
        val top = bounds.top + inset
        val bottom = bounds.bottom - inset

        // Nothing is drawn when the insets meet. Example: height 10 with inset 5 gives top equal
        // to bottom.
        if (bottom <= top) return

        paint.color = color

        canvas.drawRect(
            (bounds.left + left).toFloat(),
            top.toFloat(),
            (bounds.left + left + width).toFloat(),
            bottom.toFloat(),
            paint,
        )
    }

    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(filter: ColorFilter?) = Unit
    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
