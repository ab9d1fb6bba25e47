/*
 * Robolectric test of in-page find over a page built from JSON with prose, a table wider than the
 * screen and an inline formula image. It opens Find from the menu, types queries and checks the
 * count label, the Wash spans on prose and table cells, and the formula span's found value. It
 * also checks that Previous and Next move through hits in page order, bringing each into view, and
 * that closing find or opening a new tab clears them. marks and spot read the views' state; the
 * Host helpers settle, click and menu drive the activity.
 */
package io.github.mibelia.brevier

import android.text.Spanned
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp")
class FindTest {
    /**
     * A fresh folder per test holds the page file.
     */
    @get:Rule val folder = TemporaryFolder()

    /** How many washes the page's prose and cells wear. */
    private fun marks(main: ArticleView) = (main.proses + main.tables[0].cells).sumOf { (it as TextView).text.let { t -> (t as Spanned).getSpans(0, t.length, Wash::class.java).size } }

    /** Where the hit's first letter stands in the window. */
    private fun spot(main: ArticleView, hit: Hit): List<Int> {
        // A prose hit takes the first prose view whose piece ends after the hit's start.
        val view = if (hit is Hit.Cell) main.tables[0].cells[hit.cell] as TextView else main.proses.first { hit.from < it.piece.end }
        // A prose view holds only its piece, so the page offset is made local by subtracting the
        // piece's start; a cell's offset is used as it stands.
        val at = if (view is ArticleView.ProseView) hit.from - view.piece.start else hit.from
        val xy = IntArray(2).also { view.getLocationInWindow(it) }
        val layout = view.layout
        // x adds the letter's offset in the layout to the view's window spot and padding; y adds
        // the top of the letter's line.
        return listOf(xy[0] + view.totalPaddingLeft + layout.getPrimaryHorizontal(at).toInt(), xy[1] + view.totalPaddingTop + layout.getLineTop(layout.getLineForOffset(at)))
    }

    @Test
    fun findsTextCellAndFormulaInPageOrderAndClearsOnClose() {
        // Thirty filler lines between hits push each one off screen, so every Next must scroll to
        // it.
        val filler = (1..30).joinToString("\n") { "Line $it of plain words." }
        // The table block is placed at the end of text, so table is its anchor's offset.
        val text = "Orchard\nThe quince ripens late. $filler\n$filler A second quince here.\n"
        val table = text.length
        val page = "$text$filler The formula \uFFFC stands here.\n$filler The last quince.\n"
        val formula = page.indexOf('\uFFFC')
        // Five long headings per row make the table wider than the screen, so the cell hit needs a
        // sideways scroll, checked through scrollX below.
        val row = { last: String -> JSONObject().put("cells", JSONArray((1..6).map { JSONObject().put("text", if (it == 6) last else "a column heading long enough to make this table wider than the screen: $it") })) }
        val blocks = JSONArray().put(JSONObject().put("kind", "table").put("at", table).put("rows", JSONArray().put(row("Fruit")).put(row("ripe quince"))))
            .put(JSONObject().put("kind", "image").put("at", formula).put("source", "data:image/svg+xml;formula=1;x^2+quince").put("inline", true).put("find", "x^2+quince"))
        val activity = start(folder.page(JSONObject().put("title", "Orchard").put("text", page).put("runs", JSONArray()).put("links", JSONArray())
            .put("anchors", JSONArray()).put("contents", JSONArray()).put("blocks", blocks)))
        val main = activity.main

        menu(activity, "Find")
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
        activity.field.setText("quince")
        settle()
        // Two hits in the opening prose, one in the table's last cell, one in the formula's find
        // text and one in the last line make 5.
        assertEquals("5 found", activity.count.text.toString())
        assertEquals(5, marks(main))
        val span = main.proses.flatMap { (it.text as Spanned).getSpans(0, it.text.length, ArticleView.FormulaSpan::class.java).toList() }.single()
        // The formula hit shows as a non-zero found on its FormulaSpan.
        assertTrue(span.found != 0)

        // Previous before any Next is the last hit; Next then walks them all in page order, each brought into view.
        click(activity.finder, "Previous")
        assertEquals(page.lastIndexOf("quince"), main.hits[main.hit].from)
        val walked = (1..5).map {
            click(activity.finder, "Next")
            val (x, y) = spot(main, main.hits[main.hit])
            // Each hit must lie within the view's width, below main.covered and above the finder.
            assertTrue("$x, $y", x in 0 until main.width && y in main.covered until activity.finder.top)
            main.hits[main.hit].at
        }
        // Previous landed on the last hit, so the first Next wraps round: first, second, table,
        // formula, last.
        assertEquals(listOf(text.indexOf("quince"), text.lastIndexOf("quince"), table, formula, page.lastIndexOf("quince")), walked)
        assertTrue(main.tables[0].scrollX > 0)

        // The words of the last line and Enter: a hit cut at the end of its prose.
        activity.field.setText("last quince.\n")
        settle()
        assertEquals("1 found", activity.count.text.toString())

        activity.field.setText("medlar")
        settle()
        assertEquals("Not found", activity.count.text.toString())
        // With no hits, no Wash span remains and the formula's found is back to 0.
        assertEquals(0, marks(main) + span.found)

        activity.field.setText("quince")
        // A current hit, not just marked ones, must be cleared by Close.
        click(activity.finder, "Next")
        click(activity.finder, "Close")
        assertEquals(View.GONE, activity.finder.visibility)
        assertEquals(0, marks(main) + span.found)

        // Another page drops the hits, and find closes with them.
        menu(activity, "Find")
        activity.field.setText("quince")
        // The finder is still open with a query when the new tab comes.
        menu(activity, "New tab")
        assertEquals(View.GONE, activity.finder.visibility)
    }
}
