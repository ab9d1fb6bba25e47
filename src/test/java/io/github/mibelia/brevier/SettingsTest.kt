package io.github.mibelia.brevier

import android.graphics.text.LineBreaker
import android.view.InsetsController
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun named(v: View, text: String) = views(v).first { it.isShown && (it as? TextView)?.text?.toString() == text }

    /** The control at the end of the settings row labelled [text]. */
    private fun tap(a: MainActivity, text: String) {
        (named(a.settings, text).parent.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) }.performClick()
        settle()
    }

    private fun prose(a: MainActivity) = views(a.main).first { it is ArticleView.ProseView } as TextView
    private fun sample(a: MainActivity) = views(a.settings).first { it.isShown && (it as? TextView)?.text?.startsWith("The reader") == true } as TextView

    @Test
    fun rowsApplyAtOnceAndAreKeptAcrossStarts() {
        var agent: String? = null
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            agent = exchange.requestHeaders.getFirst("User-Agent")
            val body = "# Served\nA page from the test's server.\n".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val address = "http://127.0.0.1:${server.address.port}/page"
        val a = start(address)
        named(a.bar, "Menu").performClick()
        named(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView, "Settings").performClick()
        settle()
        assertTrue(a.settings.isShown)

        tap(a, "Dark")
        assertEquals(0xFF1E1B17.toInt(), a.palette.paper)
        assertEquals(a.palette.ink, prose(a).currentTextColor)
        val size = prose(a).textSize
        tap(a, "Text size")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7)
        settle()
        assertEquals(24 / 17f * size, prose(a).textSize, 0.01f)
        assertEquals(prose(a).textSize, sample(a).textSize, 0.01f)

        tap(a, "Fine tuning")
        tap(a, "Justify")
        assertEquals(LineBreaker.JUSTIFICATION_MODE_INTER_WORD, sample(a).justificationMode)
        tap(a, "Fine tuning")
        assertFalse(shownText(a.settings).contains("Justify"))
        tap(a, "Full screen")

        tap(a, "Own user agent")
        val field = views(a.settings).first { it is EditText } as EditText
        field.setText("Tabbed\tAgent")
        assertEquals("", a.agent)
        field.setText("Plain Agent/1.0")
        named(a.settings, "Done").performClick()
        assertFalse(a.settings.isShown)

        // Started again, the activity keeps each value and sends the agent with its load.
        val b = start(address)
        server.stop(0)
        assertEquals("Plain Agent/1.0", agent)
        assertEquals(0xFF1E1B17.toInt(), b.palette.paper)
        assertEquals(prose(a).textSize, prose(b).textSize, 0.01f)
        assertTrue(b.reader.justify)
        val visible = (b.window.insetsController as InsetsController).requestedVisibleTypes
        assertEquals(0, visible and WindowInsets.Type.systemBars())
    }
}
