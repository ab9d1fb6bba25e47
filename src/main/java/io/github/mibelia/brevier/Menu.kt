/*
 * Builds and places a popup menu: a vertical column inside a PopupWindow, with a row of icon
 * buttons at the top and text items below it. Callers add content with caption, icon and item,
 * then call showAt. showAt measures the column at the popup's current width, so caption, which
 * changes that width, must run before it. Every icon button and item dismisses the popup before
 * running its action.
 */
package io.github.mibelia.brevier

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow

class Menu(val context: Context, val fonts: Fonts, val palette: Palette) {

    val popup = PopupWindow(context)

    val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    val icons = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }

    init {
        // The rounded, outlined column drawable is the visible frame of the menu.
        column.background = GradientDrawable().apply {
            setColor(palette.shelf)
            setStroke(context.dp(1f), palette.rule)
            cornerRadius = context.dp(8f).toFloat()
        }

        column.setPadding(context.dp(4f), context.dp(4f), context.dp(4f), context.dp(6f))
        column.addView(icons)
        popup.contentView = column
        // With both flags set, a tap outside the window dismisses it.
        popup.isFocusable = true
        popup.isOutsideTouchable = true
        // Clearing the window background leaves the column's own drawable as the only frame.
        popup.setBackgroundDrawable(null)
        popup.width = context.dp(250f)
        popup.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popup.elevation = context.dp(6f).toFloat()
    }

    fun caption(text: String) {
        // Takes the icon row out of the column, so a captioned menu shows only the caption and
        // text items.
        column.removeView(icons)
        val view = label(context, text, fonts, palette.dim, 12f, false)
        view.maxLines = 2
        view.ellipsize = TextUtils.TruncateAt.END
        view.setPadding(view.context.dp(16f), view.context.dp(10f), view.context.dp(16f), view.context.dp(6f))
        column.addView(view, 0)

        // Example: on a 320dp-wide screen the width is min(300dp, 288dp), which is 288dp.
        popup.width = minOf(
            context.dp(300f),
            context.resources.displayMetrics.widthPixels - context.dp(32f),
        )
    }

    fun icon(icon: Int, description: String, enabled: Boolean, action: () -> Unit) {
        val button = iconButton(context, icon, description, palette) {
            popup.dismiss()
            action()
        }

        button.isEnabled = enabled
        // A disabled button stays in the row but is drawn at 35% opacity.
        button.alpha = if (enabled) 1f else 0.35f
        // Zero width with weight 1 splits the row evenly among the buttons.
        icons.addView(button, LinearLayout.LayoutParams(0, context.dp(48f), 1f))
    }

    fun item(title: String, action: () -> Unit) {
        val view = label(context, title, fonts, palette.ink, 15f, false)
        view.setPadding(view.context.dp(16f), view.context.dp(11f), view.context.dp(16f), view.context.dp(11f))
        view.background = pressable(palette.touched, view.context.dp(4f).toFloat())

        view.setOnClickListener {
            popup.dismiss()
            action()
        }

        column.addView(view, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
    }

    fun showAt(root: FrameLayout, x: Int, y: Int) {
        val metrics = context.resources.displayMetrics

        // The column is measured before showing so that measuredHeight is known for the vertical
        // placement below.
        column.measure(
            View.MeasureSpec.makeMeasureSpec(popup.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST),
        )

        // The maxOf keeps the upper bound at or above the lower one, because coerceIn throws when
        // min exceeds max. Example at 3x density, 1080px wide: max is 1080-750-24=306, so x=900
        // gives 306.
        val left = x.coerceIn(
            context.dp(8f),
            maxOf(
                context.dp(8f),
                metrics.widthPixels - popup.width - context.dp(8f),
            ),
        )

        // Open above the touch point when the menu would run off the bottom of the screen
        val top = if (y + column.measuredHeight + context.dp(16f) > metrics.heightPixels) {
            // Moves up by the whole menu height but stays at least 24dp from the top.
            maxOf(context.dp(24f), y - column.measuredHeight)
        } else {
            y
        }

        // With NO_GRAVITY, left and top are taken as plain offsets in the root's window.
        popup.showAtLocation(root, Gravity.NO_GRAVITY, left, top)
    }
}
