/*
 * Checks reading a page in the core's JSON form: its styles, links, anchors, next part and where
 * it opens. page builds that JSON from short "styles|text" lines, so each test states its text and
 * its styling together. Helpers find the words on screen, tap them and measure the strip's
 * progress line. The first test reads a long page, follows an in-page link, opens the next part
 * and then follows a link to a file that does not exist. The second checks a table cell's own
 * styles and links, and the third opens at a fragment's anchor or at the stored place to continue.
 */
package io.github.mibelia.brevier

import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.RelativeSizeSpan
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
class ReadingTest {
    @get:Rule val folder = TemporaryFolder()

    /** A page in the core's form, a line each "styles|text"; "style:words" styles only those words, "link>target" links. */
    private fun page(name: String, lines: List<String>, page: JSONObject): String {
        val text = StringBuilder()
        // runs, links and anchors are separate JSON arrays, filled as the lines are read.
        val (runs, links, anchors) = List(3) { JSONArray() }
        for ((styles, line) in lines.map { it.split('|') }) {
            // Offset of this line's start in the whole text; every run from this line is counted
            // from it.
            val at = text.length
            for (style in styles.split(' ')) {
                // Without a colon the list is [kind, line], so the words are the whole line. With
                // one it is [kind, words, line], and the given words are kept. "body
                // em:emphasis|Plain words, emphasis" gives body over the line and em over
                // "emphasis".
                val (kind, words) = (style.split(':') + line).let { it[0] to it[1] }
                // indexOf finds only the first place the words show in the line.
                val from = at + line.indexOf(words)
                // The run's style drops any ">target", so "link>#second" is styled link, and its
                // target goes to links at the same offset.
                runs.put(JSONObject().put("start", from).put("end", from + words.length).put("styles", JSONArray().put(kind.substringBefore('>'))))
                if ('>' in kind) links.put(JSONObject().put("at", from).put("target", kind.substringAfter('>')))
                // Any style starting with h adds an anchor at the line's start, named by the
                // line's first word in lower case: "h2|Second heading" gives "second".
                if (kind[0] == 'h') anchors.put(JSONObject().put("name", line.substringBefore(' ').lowercase()).put("at", at))
            }
            // Each line ends with a newline, which the next line's start offset includes.
            text.append(line).append('\n')
        }
        page.put("text", text).put("runs", runs).put("links", links).put("anchors", anchors)
        return folder.page(page, name)
    }

    private fun prose(activity: MainActivity, words: String) = activity.main.proses.first { words in it.text }

    /**
     * Spans over the first character of the first place the words appear.
     */
    private inline fun <reified T> spans(activity: MainActivity, words: String): List<T> =
        (prose(activity, words).text as Spanned).let { it.getSpans(it.indexOf(words), it.indexOf(words) + 1, T::class.java).toList() }

    /** Where the words show in the window: x, and y at the top of their line or mid-line. */
    private fun place(view: TextView, words: String, middle: Boolean): Pair<Float, Float> {
        // One character into the words, so x falls inside them rather than on their left edge.
        val at = view.text.indexOf(words) + 1
        val line = view.layout.getLineForOffset(at)
        val window = IntArray(2).also { view.getLocationInWindow(it) }
        // Mid-line suits a tap; the line's top is compared with the bar's bottom.
        val y = if (middle) (view.layout.getLineTop(line) + view.layout.getLineBottom(line)) / 2 else view.layout.getLineTop(line)
        return Pair(window[0] + view.totalPaddingLeft + view.layout.getPrimaryHorizontal(at), window[1] + view.totalPaddingTop + y.toFloat())
    }

    /** A finger's tap, down and up, on the words where they show. */
    private fun tap(activity: MainActivity, words: String, view: TextView = prose(activity, words)) = place(view, words, true).let { (x, y) -> tap(activity, x, y) }

    /** How far the strip's progress line reaches: its pixels in the dim colour along the middle. */
    private fun progress(activity: MainActivity): Int {
        val strip = activity.strip
        val bitmap = drawn(strip)
        // Counts the mid-height pixels in the dim colour across the strip's width.
        return (0 until strip.width).count { bitmap.getPixel(it, strip.height / 2) == activity.palette.dim }
    }

    @Test
    fun readsAPageFollowsItsLinksAndItsNextPart() {
        // Forty paragraphs alternating body and quote, used twice so the second heading and the
        // end lie far down the page.
        val filler = (1..40).map { if (it % 2 == 0) "body|Filler paragraph $it, a few words to fill the page." else "quote1|A quoted filler $it." }
        // The next part is written first; its link points at a file that is never written.
        page("part2.json", listOf("h1|Part two begins", "body link>lost.txt:lost page|The lost page is gone."), JSONObject().put("title", "Part two"))
        // list1h2 starts with l, so it adds no anchor. kw marks "val" as a keyword, and "next"
        // names the part the notice offers.
        val first = page("page.json", listOf(
            "h1|Top heading",
            "body em:emphasis strong:strong code:code|Plain words, emphasis, strong and code here.",
            "body link>#second:the second part|Go to the second part now.",
            "list1h2|• one listed item that is long enough to wrap onto a second line of the list",
            "quote1|A quoted line.",
            "codeblock kw:val|val x = 1",
        ) + filler + "h2|Second heading" + filler + "body|The end of the page.",
            JSONObject().put("title", "Reading test").put("next", JSONObject().put("title", "Part two").put("address", "part2.json")))
        val activity = start(first)
        assertEquals("Reading test", activity.heading.text.toString())
        // Every piece is appended, a batch a frame.
        assertTrue(shownText(activity.main).last().endsWith("The end of the page."))
        // Styles as the runs say.
        assertTrue(spans<RelativeSizeSpan>(activity, "Top heading").single().sizeChange > 1f)
        assertTrue(spans<FaceSpan>(activity, "Top heading").single().typeface.isBold)
        assertTrue(spans<FaceSpan>(activity, "emphasis").single().typeface.isItalic)
        assertTrue(spans<FaceSpan>(activity, "strong").single().typeface.isBold)
        val mono = TextPaint().also { spans<FaceSpan>(activity, "code").single().apply(it) }
        // A monospaced face draws four i and four m at the same width.
        assertEquals(mono.measureText("iiii"), mono.measureText("mmmm"), 0.01f)
        assertEquals(activity.palette.keyword, spans<ForegroundColorSpan>(activity, "val").single().foregroundColor)
        val list = spans<LeadingMarginSpan>(activity, "• one").single()
        // A hanging indent: lines after the first start further in than the first.
        assertTrue(list.getLeadingMargin(true) > 0 && list.getLeadingMargin(false) > list.getLeadingMargin(true))
        assertTrue(spans<LeadingMarginSpan>(activity, "A quoted line").single().getLeadingMargin(true) > 0)
        assertEquals(activity.palette.link, prose(activity, "second part").linkTextColors.defaultColor)
        assertEquals(1, spans<ClickableSpan>(activity, "the second part").size)
        assertTrue(activity.notice.isShown && activity.notice.text == "Next: Part two")
        // A tap on the link lands on its heading, just under the bar; the strip moves with it.
        val before = progress(activity)
        tap(activity, "the second part")
        // The anchor "second" comes from the "h2|Second heading" line.
        assertEquals(activity.main.page!!.anchor("second"), activity.main.position())
        // The top of the heading's line lies at the bar's bottom edge.
        assertEquals(activity.bar.bottom.toFloat(), place(prose(activity, "Second heading"), "Second heading", false).second)
        assertTrue(progress(activity) > before)
        // The notice offers the next part; a tap opens it.
        assertTrue(activity.notice.isShown)
        activity.notice.performClick()
        settle()
        assertEquals("Part two", activity.heading.text.toString())
        assertTrue("The lost page is gone." in shownText(activity.main))
        // A link to a missing file opens a page whose headline says so.
        tap(activity, "lost page")
        // The heading is also the failure message, so a mismatch shows what was shown.
        assertTrue(activity.heading.text.toString(), activity.heading.text.endsWith("lost.txt: no such file"))
        // That page holds only its heading.
        assertEquals(listOf(activity.heading.text.toString()), shownText(activity.main))
    }

    @Test
    fun tableCellsTakeTheirStylesAndFollowTheirLinks() {
        val run = { from: Int, to: Int, style: String -> JSONObject().put("start", from).put("end", to).put("styles", JSONArray().put(style)) }
        // In "Mars, see the orbit notes", offsets 0 to 4 are "Mars" and 14 to 25 are "orbit
        // notes". That is the link whose target "#orbit" is the anchor made from "h2|Orbit
        // heading".
        val cell = JSONObject().put("text", "Mars, see the orbit notes").put("runs", JSONArray().put(run(0, 4, "em")).put(run(14, 25, "link")))
            .put("links", JSONArray().put(JSONObject().put("at", 14).put("target", "#orbit")))
        // Offset 13 is just after "Before table\n", the start of the first filler line.
        val table = JSONObject().put("kind", "table").put("at", 13).put("rows", JSONArray().put(JSONObject().put("cells", JSONArray().put(cell))))
        val filler = (1..60).map { "body|Filler line $it." }
        val activity = start(page("table.json", listOf("body|Before table") + filler + "h2|Orbit heading" + filler, JSONObject().put("blocks", JSONArray().put(table))))
        val view = activity.main.tables[0].cells[0] as TextView
        assertTrue((view.text as Spanned).getSpans(0, 1, FaceSpan::class.java).single().typeface.isItalic)
        assertEquals(activity.palette.link, view.linkTextColors.defaultColor)
        // A touch on the cell's plain words follows nothing; on its link it moves the page to the anchor.
        tap(activity, "see", view)
        // The tap on plain words leaves the page at offset 0.
        assertEquals(0, activity.main.position())
        tap(activity, "orbit notes", view)
        assertEquals(activity.main.page!!.anchor("orbit"), activity.main.position())
    }

    @Test
    fun landsOnTheAnchorAskedOrWhereReadingStopped() {
        val lines = (1..80).map { if (it == 40) "h2|Middle heading" else "body|Line $it of a long page." }
        val path = page("long.json", lines, JSONObject().put("continue", JSONObject().put("at", 1000)))
        // The fragment after # picks the anchor to open at.
        val anchored = start("file://$path#middle")
        assertEquals(anchored.main.page!!.anchor("middle"), anchored.main.position())
        val continued = start(path)
        // The stored offset 1000 is moved back to the start of its line: the newline before it,
        // plus one. A newline at 990 would give 991.
        assertEquals(continued.main.page!!.text.lastIndexOf('\n', 1000) + 1, continued.main.position())
    }
}
