/*
 * Checks the settings panel end to end: it opens from the menu, each row changes the page at once,
 * and a second start on the same served address keeps every value. The server records the
 * User-Agent of each request, which shows the agent typed in is sent with the later load.
 */
package io.github.mibelia.brevier

import android.graphics.text.LineBreaker
import android.view.InsetsController
import android.view.WindowInsets
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    /**
     * The first prose view in the article.
     */
    private fun prose(a: MainActivity) = all<ArticleView.ProseView>(a.main)[0]
    /**
     * The shown sample text in the panel, which follows the reading settings.
     */
    private fun sample(a: MainActivity) = all<TextView>(a.settings).first { it.isShown && it.text.startsWith("The reader") }

    @Test
    fun rowsApplyAtOnceAndAreKeptAcrossStarts() {
        var agent: String? = null
        val server = serve {
            // Holds the header of the latest request.
            agent = it.requestHeaders.getFirst("User-Agent")
            "# Served\nA page from the test's server.\n".toByteArray()
        }
        val address = server.at("page")
        val a = start(address)
        menu(a, "Settings")
        assertTrue(a.settings.isShown)

        setting(a, "Dark")
        assertEquals(0xFF1E1B17.toInt(), a.palette.paper)
        assertEquals(a.palette.ink, prose(a).currentTextColor)
        val size = prose(a).textSize
        setting(a, "Text size")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7)
        settle()
        // The list item at index 7 is expected to make the text 24/17 of its earlier size, and the
        // sample follows it.
        assertEquals(24 / 17f * size, prose(a).textSize, 0.01f)
        assertEquals(prose(a).textSize, sample(a).textSize, 0.01f)

        setting(a, "Fine tuning")
        setting(a, "Justify")
        assertEquals(LineBreaker.JUSTIFICATION_MODE_INTER_WORD, sample(a).justificationMode)
        setting(a, "Fine tuning")
        // Closing Fine tuning hides its Justify row.
        assertFalse(shownText(a.settings).contains("Justify"))
        setting(a, "Full screen")
        // Forget's notice is drawn over the open page.
        setting(a, "Delete the kept copies")
        val notice = IntArray(2).also { a.notice.getLocationInWindow(it) }
        assertEquals(a.palette.ink, drawn(screen(a)).getPixel(notice[0] + 4, notice[1] + 4))

        setting(a, "Own user agent")
        val field = all<EditText>(a.settings)[0]
        field.setText("Tabbed\tAgent")
        // An agent holding a tab is not taken, so the stored agent stays empty.
        assertEquals("", a.agent)
        field.setText("Plain Agent/1.0")
        named(a.settings, "Done").performClick()
        assertFalse(a.settings.isShown)

        // Started again, the activity keeps each value and sends the agent with its load.
        val b = start(address)
        // Stopped once b has loaded, so agent holds the header of b's request.
        server.stop(0)
        assertEquals("Plain Agent/1.0", agent)
        assertEquals(0xFF1E1B17.toInt(), b.palette.paper)
        assertEquals(prose(a).textSize, prose(b).textSize, 0.01f)
        assertTrue(b.reader.justify)
        val visible = (b.window.insetsController as InsetsController).requestedVisibleTypes
        // No system bars are requested visible, so full screen was kept.
        assertEquals(0, visible and WindowInsets.Type.systemBars())
    }
}
