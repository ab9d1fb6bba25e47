/*
 * Helpers for building the shell's views in code: a dp conversion, a styled label, an icon button
 * and a background that fills only while pressed. iconButton builds on dp and pressable, so its
 * pressed corners scale with screen density.
 */
package io.github.mibelia.brevier

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.widget.ImageButton
import android.widget.TextView

/** Density-independent pixels to whole pixels. */
fun Context.dp(v: Float): Int = (v * resources.displayMetrics.density + 0.5f).toInt()

@JvmName("dpOf")
fun dp(context: Context, v: Float): Int = context.dp(v)

fun label(context: Context, text: String, fonts: Fonts, color: Int, sp: Float, bold: Boolean): TextView =
    TextView(context).apply {
        this.text = text
        // The medium face is what bold text gets.
        typeface = if (bold) fonts.medium else fonts.regular
        // The size is in sp, so it follows the user's font scale.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTextColor(color)
    }

fun iconButton(context: Context, icon: Int, description: String, palette: Palette, action: () -> Unit): ImageButton =
    ImageButton(context).apply {
        setImageResource(icon)
        contentDescription = description
        // At density 2.75, dp(4f) gives 4 × 2.75 + 0.5 = 11.5, truncated to an 11 pixel radius.
        background = pressable(palette.touched, context.dp(4f).toFloat())
        setOnClickListener { action() }
    }

/** Clear, or filled with color while pressed. */
fun pressable(color: Int, radius: Float): Drawable = StateListDrawable().apply {
    // StateListDrawable uses the first state set that matches, so pressed must come before the
    // empty set, which matches every state.
    addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius
    })
    addState(intArrayOf(), GradientDrawable().apply { setColor(Color.TRANSPARENT) })
}
