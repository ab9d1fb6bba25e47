/*
 * Checks how pictures, formulas and tables in a page are laid out and handled. Pages are JSON
 * holding the text and a list of blocks, each placed at a text offset. Images are served over a
 * local HttpServer from a PNG written into the temporary folder. The first test covers sizes, a
 * failed load and its retry, the formula's pixels, the image menus, saving through registered
 * content streams, sharing, opening in a browser, and pictures turned off. The other two hand an
 * inline picture its bitmap directly and hold a served picture back with a latch; every server
 * started is kept in servers and stopped after each test.
 */
package io.github.mibelia.brevier

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.text.Spanned
import android.widget.ImageView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
class PicturesTest {
    @get:Rule val folder = TemporaryFolder()
    private val servers = ArrayList<HttpServer>()

    @After fun stop() = servers.forEach { it.stop(0) }

    /**
     * The text is spliced into the JSON as it stands, so callers write each newline as \\n
     * themselves. Blocks are joined with commas.
     */
    private fun page(text: String, vararg blocks: String) = folder.page("""{"text":"$text","blocks":[${blocks.joinToString()}]}""")

    private fun image(at: Int, source: String, alt: String, inline: Boolean = false) =
        """{"kind":"image","at":$at,"source":"$source","alt":"$alt","inline":$inline,"find":"$alt"}"""

    // A red picture, 800 by 400, over http; the answer waits for the gate.
    private fun serve(gate: CountDownLatch = CountDownLatch(0)): String {
        // The latch's default count of zero lets every answer go at once; a gate of one holds each
        // answer until countDown.
        val red = png(folder.newFile("red.png"), 800, 400)
        return serve { gate.await(); red.readBytes() }.also { servers.add(it) }.at("red.png")
    }

    @Test
    fun picturesFormulaAndTableShowAndTheImageMenuWorks() {
        val source = serve()
        val text = "Energy \uFFFC holds.\\nA red square above.\\nThe missing one above.\\nA table follows.\\n"
        // Three rows of three cells, r0c0 to r2c2.
        val rows = (0..2).joinToString { r -> """{"cells":[${(0..2).joinToString { """{"text":"r${r}c$it"}""" }}]}""" }
        val activity = start(page(text, image(7, "data:image/svg+xml;formula=1;E=mc^2", "E=mc^2", true), image(16, source, "A red square"),
            image(36, "missing.png", "Gone"), """{"kind":"table","at":76,"rows":[$rows]}"""))
        settle()
        val article = activity.main
        // The inline formula is a span in the prose, not a frame, so the first two frames are the
        // red picture and the missing one.
        val (shown, missing) = all<ArticleView.ImageFrame>(article)
        val picture = all<ImageView>(shown).single()
        // The 800 by 400 picture fills the column and keeps its 2:1 shape, so its height is half
        // the column width.
        assertEquals(listOf(article.columnWidth(), article.columnWidth() / 2), listOf(picture.width, picture.height))
        assertEquals(listOf("A red square"), shownText(shown))
        assertEquals(listOf("The picture could not be loaded\nimage: Gone"), shownText(missing))
        assertEquals((0..2).flatMap { r -> (0..2).map { "r${r}c$it" } }, article.tables.single().cells.map { (it as TextView).text.toString() })
        // The formula is ink on the paper: its corner shows the paper, its strokes the ink.
        val prose = article.proses[0]
        val formula = (prose.text as Spanned).getSpans(7, 8, ArticleView.FormulaSpan::class.java).single().bitmap!!
        val drawn = drawn(prose, activity.palette.paper)
        val left = prose.totalPaddingLeft + prose.layout.getPrimaryHorizontal(7).toInt()
        // The formula's bottom sits on the first line's baseline, so its top is the baseline less
        // its height. Its left edge is where offset 7 is drawn.
        val top = prose.totalPaddingTop + prose.layout.getLineBaseline(0) - formula.height
        val pixels = (0 until formula.width).flatMap { x -> (0 until formula.height).map { drawn.getPixel(left + x, top + it) } }
        assertEquals(activity.palette.paper, pixels[0])
        // pixels[0] is the top-left corner at x 0, y 0. Some pixels carry the ink, but fewer than
        // half.
        assertTrue(pixels.count { it == activity.palette.ink } in 1 until pixels.size / 2)

        // The file now exists under the name the block asked for, so a tap on the failure message
        // loads it and only the caption stays.
        png(File(folder.root, "missing.png"), 40, 20)
        all<TextView>(missing).single().performClick()
        settle()
        assertEquals(listOf("Gone"), shownText(missing))
        all<ImageView>(missing).single().performClick()
        // A local picture's menu has no browser item; the served one below does.
        assertEquals(listOf("missing.png", "Save image", "Share image"), menu())

        picture.performClick()
        assertEquals(listOf(source, "Save image", "Share image", "Open in your browser"), menu())
        // Streams stand in for the device's MediaStore: the first refuses to be written, the second keeps the picture.
        shadowOf(activity.contentResolver).registerOutputStream(Uri.parse("content://media/external/images/media/1"), object : OutputStream() {
            override fun write(b: Int) = throw IOException("full")
        })
        pick("Save image")
        assertEquals("The picture could not be saved", activity.notice.text.toString())
        val saved = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(Uri.parse("content://media/external/images/media/2"), saved)
        picture.performClick()
        pick("Save image")
        assertEquals("Picture saved", activity.notice.text.toString())
        // The saved bytes equal the served file byte for byte.
        assertArrayEquals(File(folder.root, "red.png").readBytes(), saved.toByteArray())
        picture.performClick()
        pick("Share image")
        assertEquals("io.github.mibelia.brevier.shared", chosen(activity).getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)
        picture.performClick()
        pick("Open in your browser")
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(source, open.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.dataString)
        // The browser is offered through a chooser that wraps a VIEW intent and excludes this
        // app's own activity.
        assertEquals(ComponentName(activity, MainActivity::class.java), open.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, ComponentName::class.java)!!.single())

        // With pictures off the frames wait as boxes until tapped.
        flip(activity, "Pictures")
        val waiting = all<ArticleView.ImageFrame>(article)[0]
        assertEquals(listOf("image: A red square"), shownText(waiting))
        all<TextView>(waiting).single().performClick()
        settle()
        // Tapping the waiting box loads that one picture.
        assertEquals(1, all<ImageView>(waiting).size)
    }

    @Test
    @Config(qualifiers = "+xhdpi")
    fun anInlinePictureGrownToTheTextSinksInTheSameRatio() {
        // An inline picture with an empty alt that cannot load, so the test passes its decoded
        // bitmap in by hand.
        val article = start(page("A \uFFFC.", image(2, "missing.png", "", true))).main
        val prose = article.proses[0]
        val span = (prose.text as Spanned).getSpans(2, 3, ArticleView.FormulaSpan::class.java).single()
        // 10 px with depth 4 grows to 21 px at twice the density, so it sinks 8.
        Callback(span, article, prose, 0)(ArticleView.Decoded(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), null, 4))
        // Depth grows by the height's ratio: 4 × 21 / 10 = 8.4, kept as 8.
        assertEquals(listOf(21, 8), listOf(span.bitmap!!.height, span.depth))
    }

    @Test
    fun aPictureGrowingAboveTheTopKeepsTheReadingPlace() {
        val gate = CountDownLatch(1)
        val lines = (0 until 200).joinToString("") { "Line $it of the page.\\n" }
        // "Before.\n" is eight characters, so the picture sits at offset 8, at the start of the
        // first Line and above where reading is placed.
        val activity = start(page("Before.\\n$lines", image(8, serve(gate), "")))
        activity.main.settle(activity.main.page!!.text.indexOf("Line 100"), 0f)
        settle()
        val place = activity.main.position()
        gate.countDown()
        settle()
        // Once the gate opens the picture arrives, and the recorded place must not move.
        assertEquals(1, all<ImageView>(activity.main).size)
        assertEquals(place, activity.main.position())
    }
}
