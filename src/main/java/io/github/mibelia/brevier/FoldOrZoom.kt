/*
 * Handles a click in one of two ways chosen by kind. Kind 0 folds the fine-tuning rows of the
 * settings page in or out and relabels the button. It also records the new state in fineTune, so a
 * later fill keeps it. Any other kind opens a dialog with Remove and Close buttons around an empty
 * image view. It then hands the picture's loading to App.work with the screen width and paper
 * colour.
 */
package io.github.mibelia.brevier

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** Either folds the fine-tuning rows in or out, or opens a note's picture in a dialog. */
class FoldOrZoom(private val kind: Int, private val group: ViewGroup, private val owner: ViewGroup, private val extra: Any) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                val rows = group as LinearLayout
                // shown is the new state: rows that are now GONE or INVISIBLE become visible, and
                // visible rows fold away.
                val shown = rows.visibility != View.VISIBLE
                (owner as SettingsPage).fineTune = shown
                rows.visibility = if (shown) View.VISIBLE else
                    View.GONE
                (extra as TextView).text = if (shown) "Hide" else "Show"
            }

            else -> {
                // Other kinds need an ArticleView as group, a NoteCard as owner and a String
                // path; otherwise the casts throw ClassCastException.
                val host: MainActivity = (group as ArticleView).host
                val id = (owner as ArticleView.NoteCard).note.id
                val path = extra as String
                // With no current tab, no dialog opens.
                val tab = host.currentTab() ?: return
                val photo = ImageView(host)
                photo.adjustViewBounds = true
                photo.scaleType = ImageView.ScaleType.FIT_CENTER
                photo.contentDescription = "Your picture"
                AlertDialog.Builder(host).setView(photo).setNegativeButton(
                    "Remove", RemoveNotePicture(id, path, host, tab)
                ).setPositiveButton("Close", null).create().show()
                val width = host.resources.displayMetrics.widthPixels
                val theme = host.readerTheme.copy()
                // Masks the paper colour down to its low 24 bits, dropping alpha; e.g. 0xFFF8F1E3
                // becomes 0xF8F1E3.
                val back = host.type.palette(theme).paper and 0xffffff
                App.work.execute(ShowNotePicture(host, path, width, back, photo))
            }
        }
    }
}
