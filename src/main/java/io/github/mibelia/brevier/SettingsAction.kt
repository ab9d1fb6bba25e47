package io.github.mibelia.brevier

import android.view.View

/** The page's switch and button callbacks, picked by [kind]. */
class SettingsAction(private val kind: Int, private val page: SettingsPage) : () -> Unit,
    (Boolean) -> Unit {
    /**
     * Button actions: 0 hides the page, 5 to 7 call their callbacks, and any other kind calls
     * forget.
     */
    override fun invoke() {
        when (kind) {
            0 -> page.visibility = View.GONE
            5 -> page.colorsChosen()
            6 -> page.colorsForgotten()
            7 -> page.browser()
            else -> page.forget()
        }
    }

    /**
     * Kinds 1 and 10 update one flag and then report both, so dark and images always arrive
     * together. Unlisted kinds go to contrasted.
     */
    override fun invoke(value: Boolean) {
        when (kind) {
            1 -> {
                page.images = value
                page.changed(page.dark, page.images)
            }
            2 -> page.slid(value)
            3 -> page.fullScreened(value)
            4 -> page.notesUnder(value)
            8 -> page.keepCopies(value)
            10 -> {
                page.dark = value
                page.changed(page.dark, page.images)
            }
            else -> page.contrasted(value)
        }
    }
}
