/*
 * Holds up to three captured values and a kind, and runs one of several callbacks. With no
 * argument it finishes a decoded picture, shares the current address, shares an address with a
 * tab's title, or launches an intent. With one argument it places a decoded formula or applies a
 * settings choice. Each branch casts the captured values to its own types, so the constructor
 * order must match the kind, or the cast throws when the callback runs.
 */
package io.github.mibelia.brevier

import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.text.Spannable
import android.text.Spanned
import android.text.style.LeadingMarginSpan
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout

// Callbacks of the article view and the main activity, picked by kind.
class Callback(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val kind: Int,
) : () -> Unit, (Any?) -> Unit {

    override fun invoke() {
        when (kind) {
            1 -> finishImage(first as Bitmap?, second as ArticleView.ImageFrame, third as ArticleView.Decoded)
            2 -> shareCurrentAddress(first as Tab?, second as Loaded?, third as MainActivity)
            // The tab's title is read when the callback runs, not when it was built.
            3 -> (third as Tab).title.let { title ->
                (first as MainActivity).shareAddress(second as String, title)
            }
            else -> {
                // Any kind other than 1, 2 or 3 lands here, including 0, which only the
                // one-argument invoke gives meaning.
                val activity = first as MainActivity
                val component = second as Intent
                val resolve = third as ResolveInfo
                activity.launch(component, resolve)
            }
        }
    }

    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> finishFormula(p1 as ArticleView.Decoded, first as ArticleView.FormulaSpan, second as ArticleView, third as ArticleView.ProseView)
            else -> {
                // Any kind other than 0 is a settings choice: p1 indexes the captured list, and
                // an index outside it throws IndexOutOfBoundsException.
                val settings = first as SettingsPage
                @Suppress("UNCHECKED_CAST")
                val choice = (third as ArrayList<String>)[p1 as Int]
                settings.typeChanged((second as ReaderType).copy(choice))
            }
        }
    }

    private fun finishFormula(
        decoded: ArticleView.Decoded,
        span: ArticleView.FormulaSpan,
        article: ArticleView,
        prose: ArticleView.ProseView,
    ) {
        // Cleared before anything else, so the span stops being busy even when decoding gave no
        // bitmap.
        span.busy = false
        var bitmap = decoded.bitmap
        if (bitmap != null) {
            // Sources starting with data: keep their decoded size; others aim for at least 1.3
            // times the text size, capped at the height times metrics.unit.
            if (!span.block.source.startsWith("data:")) {
                // Example: text 40, unit 2, height 20 gives max(52, 20) = 52, capped to 40, so the
                // bitmap grows to 40 px tall and doubles in width.
                val cap = maxOf(article.metrics.text * 1.3f, bitmap.height.toFloat()).coerceAtMost(bitmap.height * article.metrics.unit)
                // Only enlargement happens: a cap at or below the current height keeps the bitmap,
                // and both scaled sides are floored at 1.
                if (!(cap <= bitmap.height)) {
                    bitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        maxOf(1, (bitmap.width * cap / bitmap.height).toInt()),
                        maxOf(1, cap.toInt()),
                        true,
                    )
                }
            }
            val spanned = prose.text as? Spanned
            // A missing Spanned or a detached span gives -1, which skips fitting.
            val start = spanned?.getSpanStart(span) ?: -1
            // Narrow the formula to the column left beside any leading margins.
            val fitted = if (spanned == null || start < 0) {
                bitmap
            } else {
                // The indent adds up the wider of first-line and rest-line margins of every
                // LeadingMarginSpan at the span start; before layout, when width is 0,
                // article.columnWidth() gives the room.
                fitBitmap(
                    bitmap,
                    spanned.getSpans(start, start + 1, LeadingMarginSpan::class.java)
                        .sumOf { maxOf(it.getLeadingMargin(true), it.getLeadingMargin(false)) },
                    if (prose.width > 0) prose.width - prose.totalPaddingLeft - prose.totalPaddingRight else article.columnWidth(),
                )
            }
            // Depth follows the height from the decoded bitmap: 40 px fitted to 20 px turns depth 8
            // into 4, and 10 px enlarged to 20 px turns depth 2 into 4.
            val depth = fitted.height * decoded.depth / decoded.bitmap!!.height
            span.bitmap = fitted
            span.depth = depth
            val text = prose.text as? Spannable
            if (text != null) {
                // Removing and setting the span again on the same range is a span change on the
                // text, so it is laid out again with the new bitmap and depth.
                val spanStart = text.getSpanStart(span)
                val spanEnd = text.getSpanEnd(span)
                if (spanStart >= 0) {
                    text.removeSpan(span)
                    text.setSpan(span, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    prose.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
                }
            }
        }
    }

    /**
     * Shrinks to the width left after the indent, keeping the aspect ratio. It never enlarges and
     * returns the bitmap unchanged if no positive width remains. Example: available 300, indent
     * 40, bitmap 400×100 gives 260×65.
     */
    private fun fitBitmap(bitmap: Bitmap, indent: Int, available: Int): Bitmap {
        val width = available - indent
        minOf(bitmap.width, width.takeIf { it > 0 } ?: return bitmap).takeIf { it < bitmap.width }?.let { target ->
            return Bitmap.createScaledBitmap(bitmap, target, maxOf(1, bitmap.height * target / bitmap.width), true)
        }
        return bitmap
    }

    private fun finishImage(bitmap: Bitmap?, frame: ArticleView.ImageFrame, decoded: ArticleView.Decoded) {
        // With no bitmap the frame goes idle, showing the decoded trouble or a fallback message.
        if (bitmap == null) {
            var trouble = decoded.trouble
            if (trouble == null) {
                trouble = "The load fell through"
            }
            frame.idle(trouble)
        } else {
            frame.removeAllViews()
            val image = ImageView(frame.context)
            image.setImageBitmap(bitmap)
            image.adjustViewBounds = true
            image.scaleType = ImageView.ScaleType.FIT_CENTER
            val block = frame.block
            image.contentDescription = block.alt.ifEmpty { null }
            val article = frame.article
            image.setOnClickListener(MenuClick(article, frame, 1))
            // Width is the bitmap width times metrics.unit, capped at the column. Height keeps the
            // aspect ratio, computed in Long with the divisor floored at 1. Example: 200×100, unit
            // 2, column 300 gives 300×150.
            val width = minOf((bitmap.width * article.metrics.unit).toInt(), article.columnWidth())
            val height = (bitmap.height.toLong() * width) / bitmap.width.coerceAtLeast(1)
            frame.addView(image, LinearLayout.LayoutParams(width, height.toInt()))
            if (block.alt.isNotEmpty()) {
                // The caption is centered only under an image narrower than the column.
                val centered = width < article.columnWidth()
                val caption = frame.caption(block.alt)
                caption.gravity = if (centered) Gravity.CENTER_HORIZONTAL else Gravity.START
                frame.addView(caption)
            }
        }
    }

    private fun shareCurrentAddress(tab: Tab?, loaded: Loaded?, activity: MainActivity) {
        // An address counts only when the tab's shown presentation has a non-empty external value;
        // internal pages are also refused.
        val current = tab?.let { receiver ->
            receiver.shown?.let { presentation ->
                presentation.external?.takeIf { address -> address.isNotEmpty() }
            }
        }
        if (current == null) {
            activity.notice("Nothing to share")
        } else if (loaded != null && loaded.internal) {
            activity.notice("Nothing to share")
        } else {
            val title = tab?.title ?: ""
            activity.shareAddress(current, title)
        }
    }
}
