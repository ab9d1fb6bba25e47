/*
 * Carries two values and a kind, and runs one deferred action: revealing a found table cell,
 * following a link, installing a bitmap, sharing exported notes, expiring a closed tab's undo,
 * settling at a line, reading shared text or showing the keyboard. The casts in run fix which
 * value comes first for each kind.
 */
package io.github.mibelia.brevier

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView

import java.io.ByteArrayOutputStream
import java.io.File

import org.json.JSONObject

// Deferred actions of the article view and the main activity, picked by kind.
class Deferred(
    private val first: Any?,
    private val second: Any?,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> revealCell(first as ArticleView, second as Hit.Cell)
            1 -> followLink(second as Link, first as ArticleView)
            2 -> install(first as Bitmap?, second as ImageView)
            3 -> shareNotes(first as JSONObject, second as MainActivity)
            4 -> confirmClose(first as MainActivity, second as Tab)
            5 -> settle(first as ArticleView, second as Int)
            // Any kind above 6 shows the keyboard.
            6 -> showSharedText(second as Uri, first as MainActivity)
            else -> showKeyboard(first as MainActivity, second as View)
        }
    }

    // Scrolls the article, and the table sideways if needed, so a found cell comes into view.
    private fun revealCell(article: ArticleView, cell: Hit.Cell) {
        // Returns quietly if no frame holds the cell's table or the cell index is out of range.
        val frame = article.tables.firstOrNull { it.block === cell.table } ?: return
        val target = frame.cells.getOrNull(cell.cell) ?: return
        val rect = Rect()
        target.getDrawingRect(rect)
        frame.offsetDescendantRectToMyCoords(target, rect)
        // The same save, clear and restore of dragging surrounds the scroll in the animation
        // listener.
        val dragging = article.dragging
        article.dragging = false
        val top = frame.top + rect.top
        // Puts the cell top 30% of the visible height below the covered band. Example: padding 10,
        // top 500, covered 50, visible 1000 gives 160.
        article.scrollTo(
            0,
            maxOf(0, article.paddingTop + top - article.covered - (article.visibleHeight() * 0.3f).toInt()),
        )
        article.dragging = dragging
        // Scrolls sideways only when the cell sticks out, leaving its left edge 16 units in,
        // floored at 0.
        if (rect.left >= frame.scrollX && rect.right <= frame.width + frame.scrollX) {
            return
        }
        frame.scrollTo(maxOf(0, rect.left - (16f * article.metrics.unit).toInt()), 0)
    }

    private fun followLink(link: Link, article: ArticleView) {
        article.host.follow(link.target, false)
    }

    private fun install(bitmap: Bitmap?, target: ImageView) {
        if (bitmap != null) {
            target.setImageBitmap(bitmap)
        }
    }

    private fun settle(article: ArticleView, line: Int) {
        article.settle(line, 0f)
    }

    private fun shareNotes(response: JSONObject, activity: MainActivity) {
        // A failed export shows its headline, or a fallback when there is none.
        if (!response.optBoolean("ok")) {
            activity.notice(response.optString("headline", "No notes yet"))
            return
        }

        val archive = File(response.getString("path"))
        val uri = uri(activity, archive)
        val send =
            Intent(Intent.ACTION_SEND).apply {
                // The MIME type follows only the file extension.
                type = if (archive.name.endsWith(".zip")) "application/zip" else "text/markdown"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TITLE, archive.name)
                // The clip data together with the read-grant flag gives the chosen app read access
                // to the URI.
                clipData = ClipData.newRawUri(null, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        try {
            activity.startActivity(Intent.createChooser(send, null))
        } catch (e: ActivityNotFoundException) {
            activity.notice("No app takes files")
        }
    }

    private fun confirmClose(activity: MainActivity, removed: Tab) {
        // Clears the undo record only if it still points at this tab, so a newer close keeps its
        // own undo.
        if (activity.closed?.first === removed) {
            activity.closed = null
            // The notice is hidden only while it still shows this undo text.
            if (activity.notice.text.toString() == "Tab closed · Undo") {
                activity.notice.visibility = View.GONE
                activity.notice.setOnClickListener(null)
            }
        }
    }

    private fun showKeyboard(activity: MainActivity, field: View) {
        val input = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        input.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
    }

    // Reads at most 64 KiB of shared text; anything larger or unreadable arrives as null.
    private fun showSharedText(uri: Uri, activity: MainActivity) {
        val text =
            try {
                activity.contentResolver.openInputStream(uri)?.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    // The loop stops once more than 65536 bytes are collected, after at most one
                    // extra 8192-byte read. takeIf then rejects anything over the limit, and
                    // exactly 65536 passes.
                    while (output.size() <= 65536) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                    output.toString("UTF-8").takeIf { output.size() <= 65536 }
                }
            } catch (e: Exception) {
                null
            }
        // The text, possibly null, is handed on by posting to the main view.
        activity.main.post(OpenSharedText(text, activity))
    }
}
