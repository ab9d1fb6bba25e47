/*
 * Kinds 0 and 1 call turn on the article with false and true; any other kind toggles the host
 * activity's bar.
 */
package io.github.mibelia.brevier

// Page turns of the article view and the toggle of its host's bar, picked by kind.
class ZoneAction(
    private val kind: Int,
    private val target: ArticleView,
) : Runnable {

    override fun run() {
        if (kind == 0) {
            target.turn(false)
        } else if (kind == 1) {
            target.turn(true)
        } else {
            toggleChrome(target.host)
        }
    }

    private fun toggleChrome(activity: MainActivity) {
        // Nothing changes when the bar is pinned outside immersive full screen.
        val pinned = activity.barPinned()
        val hidden = activity.fullScreen && !activity.assisted
        if (pinned && !hidden) {
            return
        }
        // Shows the bar at offset 0 when it is not already called for and is pinned, partly hidden
        // or immersive. Otherwise it hides the bar by its height. A pinned bar is never moved, and
        // system bars are refitted either way.
        if (!activity.called && (pinned || !(activity.hidden <= 0f) || hidden)) {
            activity.called = true
            if (!pinned) {
                activity.moveBar(0f)
            }
        } else {
            activity.called = false
            if (!pinned) {
                activity.moveBar(activity.bar.height.toFloat())
            }
        }
        activity.fitSystemBars()
    }
}
