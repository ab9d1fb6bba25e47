/*
 * Checks, through the shared start, screen and shownText helpers, that an address opens as the
 * first tab with its text and title on screen, and that an empty address gives exactly one tab
 * with an empty page.
 */
package io.github.mibelia.brevier

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsOnTheExamplePageAndShowsItsText() {
        val activity = start("example/page.json")
        val text = shownText(screen(activity))
        assertTrue(text.toString(), "A small example" in text && "Second chapter" in text)
        assertTrue(MainActivity.showing!!.endsWith("example/page.json"))
        assertEquals("A small example", activity.currentTab()!!.title)
    }

    @Test
    fun startsOnAnEmptyTabWithoutAnAddress() {
        val activity = start("")
        assertEquals(1, activity.tabs.size)
        assertEquals("", activity.main.page!!.text)
    }
}
