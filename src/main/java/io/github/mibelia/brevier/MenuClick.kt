/*
 * A click listener whose action depends on kind. Kind 0 closes a menu and then runs its action.
 * Kind 1 builds a new menu for an image and shows it at the host's last touch point. Any other
 * kind hides the host's notice, removes the notice's click listener and navigates to the entry's
 * address.
 */
package io.github.mibelia.brevier

import android.view.View

/**
 * Kind decides how first and second are cast: 0 Menu and action, 1 ArticleView and ImageFrame,
 * otherwise MainActivity and Entry.
 */
class MenuClick(private val first: Any, private val second: Any, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val menu = first as Menu
                val action = second as () -> Unit
                menu.popup.dismiss()
                action()
            }
            1 -> {
                val host = (first as ArticleView).host
                val source = (second as ArticleView.ImageFrame).block.source
                val menu = Menu(host, host.fonts, host.palette)
                menu.caption(source)
                menu.item("Save image") { host.saveImage(source) }
                menu.item("Share image") { host.shareImage(source) }
                // The browser item is offered only for http or https sources.
                if (source.startsWith("http://") || source.startsWith("https://")) menu.item("Open in your browser") { host.openOutside(source) }
                // The pair in touched supplies the x and y at which the menu opens.
                menu.showAt(host.root, host.touched.first, host.touched.second)
            }
            else -> {
                val host = first as MainActivity
                val entry = second as Entry
                host.notice.visibility = View.GONE
                host.notice.setOnClickListener(null)
                host.go(entry.address)
            }
        }
    }
}
