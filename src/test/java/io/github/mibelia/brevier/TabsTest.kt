package io.github.mibelia.brevier

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    @get:Rule val folder = TemporaryFolder()

    /** A tab on each page, opened one after another, each page with a next part. */
    private fun opened(vararg names: String): MainActivity {
        val pages = names.map { folder.newFile("$it.json").apply { writeText("""{"title":"$it","text":"The $it page.","next":{"title":"More","address":"x"}}""") } }
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(pages[0]))).setup()
        for (page in pages.drop(1)) controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(page)))
        settle()
        return controller.get()
    }

    /** Opens the list by the bar's button and gives its row [n]. */
    private fun row(a: MainActivity, n: Int): View {
        click(a.bar, "Tabs")
        return (a.tabList.getChildAt(1) as ListView).getChildAt(n)
    }

    private fun titles(a: MainActivity) = a.tabs.map { it.title.ifEmpty { "-" } }

    @Test
    fun listChooseAddCloseSwipeAndUndo() {
        val a = opened("Alpha", "Beta", "Gamma")
        assertEquals(a.palette.chosen, (row(a, 2).background as GradientDrawable).color!!.defaultColor)
        assertTrue(shownText(a.tabList).containsAll(listOf("Alpha", "Beta", "Gamma")))
        row(a, 0).performClick()
        settle()
        assertFalse(a.tabList.isShown)
        assertTrue("The Alpha page." in shownText(a.main))

        row(a, 0)
        click(a.tabList, "New tab")
        assertEquals(listOf("Alpha", "Beta", "Gamma", "-"), titles(a))

        click(row(a, 1), "Close tab")
        assertEquals("Tab closed \u00b7 Undo", a.notice.text)
        // A sideways swipe across most of Gamma's row, now the second.
        val swiped = (a.tabList.getChildAt(1) as ListView).getChildAt(1)
        val at = IntArray(2).also { swiped.getLocationOnScreen(it) }
        fun touch(action: Int, x: Float, time: Long) = a.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, at[1] + 20f, 0))
        touch(MotionEvent.ACTION_DOWN, 20f, 0)
        for (k in 1..10) touch(MotionEvent.ACTION_MOVE, 20f + k * swiped.width * 0.07f, k * 16L)
        touch(MotionEvent.ACTION_UP, 20f + swiped.width * 0.7f, 176)
        settle()
        assertEquals(listOf("Alpha", "-"), titles(a))

        // A touch on the notice, which lies over the open list.
        assertTrue(a.tabList.isShown)
        val notice = IntArray(2).also { a.notice.getLocationInWindow(it) }
        tap(a, notice[0] + 20f, notice[1] + a.notice.height / 2f)
        assertEquals(listOf("Alpha", "Gamma", "-"), titles(a))
        assertTrue("The Gamma page." in shownText(a.main))

        // Two closes 3 s apart, each leaving Gamma with its next part on screen: the newer undo
        // outlives the first, and then ends too.
        named(row(a, 2), "Close tab").performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        named(row(a, 0), "Close tab").performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertTrue(a.notice.isShown && a.notice.text == "Tab closed \u00b7 Undo")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(a.notice.isShown)
        assertNull(a.closed)
    }
}
