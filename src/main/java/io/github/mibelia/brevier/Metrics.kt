/*
 * Derives pixel sizes for reading. text is the reader's size times scale in sp, and unit is text
 * divided by type.textPx. room caps unit at the ratio for the typography's own size, and the
 * spacing values scale from these.
 */
package io.github.mibelia.brevier

import android.content.Context
import android.util.TypedValue

class Metrics(context: Context, val type: Typography, scale: Float, val reader: ReaderType) {

    val text = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, reader.size * scale, context.resources.displayMetrics)
    val unit: Float = text / type.textPx
    val room: Float = minOf(unit, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, type.textSize, context.resources.displayMetrics) / type.textPx)

    /**
     * Example: leading 1.5, textSize 16 and unit 2 give extra = 0.5*16*2 = 16.
     */
    val extra: Float = (reader.leading - 1f) * type.textSize * unit
    val gap: Float = reader.paragraphs * text * reader.leading
    /**
     * The first line is indented only when the paragraph gap is effectively zero.
     */
    val indent: Float = if (reader.paragraphs < 0.001f) text else 0f

    val measure: Float = reader.measure * text
}
