/*
 * Handles each animation frame. Kind 0 scrolls the article to the animated Int, with dragging
 * cleared for the call and then restored. Any other kind passes the animated Float to placeBar.
 * The animator's value type must match the kind, or the cast throws.
 */
package io.github.mibelia.brevier

import android.animation.ValueAnimator
import android.view.KeyEvent

// Animation updates for scrolling the article or placing the activity's bar, picked by kind.
class AnimationStep(
    private val target: KeyEvent.Callback,
    private val kind: Int,
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        if (kind == 0) {
            val article = target as ArticleView
            val dragging = article.dragging
            article.dragging = false
            val value = animator.animatedValue as Int
            article.scrollTo(0, value)
            article.dragging = dragging
        } else {
            (target as MainActivity).placeBar(animator.animatedValue as Float)
        }
    }
}
