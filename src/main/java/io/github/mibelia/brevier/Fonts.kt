package io.github.mibelia.brevier

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/** The faces in use: the machine's own families, picked by weight and slant. */
class Fonts {
    val regular: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    val medium: Typeface = Typeface.create(regular, 500, false)

    /** A span in the face's family (or monospace), at the weight and slant asked for. */
    fun pick(mono: Boolean, weight: Int, italic: Boolean, face: String): FaceSpan =
        FaceSpan(Typeface.create(Typeface.create(if (mono) "monospace" else face, Typeface.NORMAL), weight, italic))
}

/** Sets text in one typeface. */
class FaceSpan(val typeface: Typeface) : MetricAffectingSpan() {
    fun apply(paint: TextPaint) {
        paint.typeface = typeface
    }

    override fun updateMeasureState(paint: TextPaint) = apply(paint)

    override fun updateDrawState(paint: TextPaint) = apply(paint)
}
