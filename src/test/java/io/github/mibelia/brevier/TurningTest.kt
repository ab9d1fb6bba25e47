/*
 * Drives a long page through the activity's touch and key dispatch, then checks the main view's
 * scroll and how far the bar is hidden. Taps, volume keys and swipes each do nothing while off,
 * and move one turn forward or back when on. The later steps rely on settings flipped in earlier
 * ones. A second test stores full screen in the preferences before start.
 */
package io.github.mibelia.brevier

import android.content.Context
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowInsets
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp")
class TurningTest {
    @get:Rule val folder = TemporaryFolder()

    /** A page three screens long. */
    private fun page(): String {
        val text = (1..50).joinToString("\n") { "Paragraph $it." } + "\n"
        return folder.page(JSONObject().put("title", "Long").put("text", text).put("runs", JSONArray()).put("links", JSONArray())
            .put("anchors", JSONArray()).put("contents", JSONArray()).put("blocks", JSONArray()))
    }

    /** A finger down at the first point, through the others, and up at the last (shares of the page's size). */
    private fun touch(activity: MainActivity, vararg points: Pair<Float, Float>) {
        val down = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == points.size - 1) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            // Points are shares of the main view's size, so 0.9f to 0.5f lands near its right edge
            // at half height. Events come 10 ms apart, and two equal points make a tap.
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 10L * i, action, x * activity.main.width, y * activity.main.height, 0))
        }
        settle()
    }

    private fun key(activity: MainActivity, code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        settle()
    }

    private fun systemBarsShown(activity: MainActivity) = activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars())

    @Test
    fun tapsSwipesAndKeysTurnAndTheBarSlidesAndToggles() {
        val activity = start(page())
        val main = activity.main
        val bar = activity.bar.height.toFloat()
        // One turn should move by the view's height less the bar's height and one line (text size
        // times leading), truncated to whole pixels.
        val turn = main.height - activity.bar.height - (main.metrics.text * main.metrics.reader.leading).toInt()
        val right = 0.9f to 0.5f
        val left = 0.1f to 0.5f
        // Taps are still off, so this tap leaves the page in place.
        touch(activity, right, right)
        assertEquals(0, main.scrollY)
        flip(activity, "Taps")
        touch(activity, right, right)
        assertEquals(turn, main.scrollY)
        touch(activity, left, left)
        assertEquals(0, main.scrollY)
        // A new Turning replaces the whole setting. With leftHand the sides swap, so a left tap
        // goes forward and a right tap goes back.
        activity.turning = Turning(taps = true, leftHand = true)
        touch(activity, left, left)
        assertEquals(turn, main.scrollY)
        touch(activity, right, right)
        assertEquals(0, main.scrollY)

        key(activity, KeyEvent.KEYCODE_VOLUME_DOWN)
        assertEquals(0, main.scrollY)
        activity.turning = Turning(keys = true)
        key(activity, KeyEvent.KEYCODE_VOLUME_DOWN)
        assertEquals(turn, main.scrollY)
        key(activity, KeyEvent.KEYCODE_VOLUME_UP)
        assertEquals(0, main.scrollY)
        // This is a leftward swipe from 0.8 to 0.2 of the width. It is ignored under the keys-only
        // setting and turns forward once swipes are on.
        val swipe = arrayOf(0.8f to 0.5f, 0.6f to 0.5f, 0.4f to 0.5f, 0.2f to 0.5f)
        touch(activity, *swipe)
        assertEquals(0, main.scrollY)
        activity.turning = Turning(swipes = true)
        touch(activity, *swipe)
        assertEquals(turn, main.scrollY)
        assertEquals(0f, activity.hidden)

        // Dragging down slides the bar away, up brings it back; pinned, it stays.
        val down = arrayOf(0.5f to 0.7f, 0.5f to 0.65f, 0.5f to 0.6f, 0.5f to 0.55f, 0.5f to 0.5f, 0.5f to 0.5f)
        // The finger moves up from 0.7 to 0.5 of the height and ends on a repeated point. A hidden
        // value equal to the bar's height means the bar is fully off.
        touch(activity, *down)
        assertEquals(bar, activity.hidden)
        touch(activity, *down.reversedArray())
        assertEquals(0f, activity.hidden)
        flip(activity, "Bar slides away")
        touch(activity, *down)
        assertEquals(0f, activity.hidden)
        // Flipped back on, because the full-screen steps below expect the bar to hide.
        flip(activity, "Bar slides away")

        // Full screen hides the system bars; a middle tap calls the bar and them, the next hides both.
        flip(activity, "Full screen")
        assertFalse(systemBarsShown(activity))
        val middle = 0.5f to 0.5f
        touch(activity, middle, middle)
        assertTrue(activity.called && systemBarsShown(activity))
        assertEquals(0f, activity.hidden)
        touch(activity, middle, middle)
        assertFalse(systemBarsShown(activity))
        assertEquals(bar, activity.hidden)
        touch(activity, middle, middle)
        assertEquals(0f, activity.hidden)
    }

    @Test
    fun fullScreenKeptFromBeforeHidesTheSystemBarsAtStart() {
        // commit stores the preference synchronously, so it is in place before start reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
            .edit().putBoolean("fullScreen", true).commit()
        assertFalse(systemBarsShown(start(page())))
    }
}
