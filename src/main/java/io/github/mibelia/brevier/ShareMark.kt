package io.github.mibelia.brevier

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * How much of a chapter is read: a bar at the left edge, width pixels wide and inset by padding at
 * top and bottom, in rule, with its top share in ink.
 */
class ShareMark(val share: Float, val rule: Int, val ink: Int, val width: Int, val padding: Int) : Drawable() {
    val paint = Paint()

    override fun draw(canvas: Canvas) {
        val top = bounds.top + padding
        val bottom = bounds.bottom - padding
        if (bottom <= top) return
        val left = bounds.left.toFloat()
        paint.color = rule
        canvas.drawRect(left, top.toFloat(), left + width, bottom.toFloat(), paint)
        paint.color = ink
        canvas.drawRect(left, top.toFloat(), left + width, top + (bottom - top) * share.coerceIn(0f, 1f), paint)
    }

    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(filter: ColorFilter?) = Unit
    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
