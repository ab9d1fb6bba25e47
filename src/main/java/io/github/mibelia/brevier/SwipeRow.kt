package io.github.mibelia.brevier

import android.content.Context
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.widget.LinearLayout
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sign

// A tab row that can be swiped away sideways, instead of only closed by
// its button.  It claims the touch once the gesture turns clearly
// horizontal (vertical scrolling is left alone), and on release either
// flies off to the swipe side and calls swiped, or settles back.
class SwipeRow(context: Context, private val swiped: () -> Unit) : LinearLayout(context) {
  private val slop = ViewConfiguration.get(context).scaledTouchSlop
  /**
   * Four times the platform minimum, so only a decisive flick counts as a fling.
   */
  private val fling = ViewConfiguration.get(context).scaledMinimumFlingVelocity * 4
  private var gone = false
  private var downX = 0f
  private var downY = 0f
  private var dragging = false
  private var tracker: VelocityTracker? = null

  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> start(event)
      MotionEvent.ACTION_MOVE -> {
        tracker?.addMovement(event)
        // Returning true takes the rest of the gesture from children such as the close button.
        if (sideways(event)) return true
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        tracker?.recycle(); tracker = null
      }
    }
    return false
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    // gone is never cleared, so after a fly-off this row swallows every later touch.
    if (gone) return true   // keep eating the tail once the row flies away
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> start(event)
      MotionEvent.ACTION_MOVE -> {
        tracker?.addMovement(event)
        // Once the gesture turns sideways, cancel the row's own press handling.
        if (!dragging && sideways(event)) {
          // A copy turned into a cancel clears the row's pressed state, so lifting the finger
          // won't also count as a click.
          val cancel = MotionEvent.obtain(event)
          cancel.action = MotionEvent.ACTION_CANCEL
          super.onTouchEvent(cancel)
          cancel.recycle()
        }
        if (dragging) {
          // Raw screen coordinates are used because moving the view would shift local ones along
          // with it.
          translationX = event.rawX - downX
          // Half the width across gives alpha 0.5; max avoids dividing by a zero width.
          alpha = 1f - minOf(1f, abs(translationX) / max(1, width).toFloat())
          return true
        }
      }
      MotionEvent.ACTION_UP -> {
        if (dragging) {
          tracker?.addMovement(event)
          tracker?.computeCurrentVelocity(1000)
          val vx = tracker?.xVelocity ?: 0f
          // Dismiss past a third of the width (over 100 px on a 300 px row) or on a fast flick the
          // same way.
          val enough = abs(translationX) > width / 3f ||
            (abs(vx) > fling && sign(vx) == sign(translationX))
          tracker?.recycle(); tracker = null
          if (!enough) {
            // Not far or fast enough: settle back.
            dragging = false
            animate().translationX(0f).alpha(1f).setDuration(150).start()
          } else {
            gone = true
            dragging = false
            val dest = if (translationX < 0) -width.toFloat() else width.toFloat()
            animate().translationX(dest).alpha(0f).setDuration(150)
              .withEndAction { swiped() }.start()
          }
          return true
        }
      }
      MotionEvent.ACTION_CANCEL -> {
        if (dragging) {
          tracker?.recycle(); tracker = null
          dragging = false
          animate().translationX(0f).alpha(1f).setDuration(150).start()
          return true
        }
      }
    }
    return super.onTouchEvent(event)
  }

  // Start tracking: remember the touch point and reset the velocity window.
  private fun start(event: MotionEvent) {
    downX = event.rawX
    downY = event.rawY
    dragging = false
    tracker?.recycle()
    tracker = VelocityTracker.obtain().also { it.addMovement(event) }
  }

  // Claim the touch once the gesture clearly turns sideways; returns whether
  // this is now a horizontal drag.
  private fun sideways(event: MotionEvent): Boolean {
    if (dragging) return true
    val dx = abs(event.rawX - downX)
    val dy = abs(event.rawY - downY)
    // Must pass slop and be over twice the vertical: 20 across with 9 down qualifies, 20 with 10
    // does not.
    if (dx > slop && dx > dy * 2) {
      dragging = true
      parent?.requestDisallowInterceptTouchEvent(true)
    }
    return dragging
  }
}
