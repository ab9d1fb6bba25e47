/*
 * Checks the contents shelf on a long page: its rows, their place marks, the open chapter's
 * sub-headings, a note row and an Open in row for another app. The page is JSON built here with
 * five sections, contents entries and anchors for three chapters, and h2 runs on Part A and Part
 * B. A note inside Part B and a viewer that resolves the page's address are set up before the
 * activity starts. Picking rows, scrolling, and tapping on and beside the panel then change what
 * the shelf lists and where the page stands.
 */
package io.github.mibelia.brevier

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShelfTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun chaptersMarksNotesOpenRowsAndPicks() {
        // Three chapters in the contents, the second with two sub-headings that are not.
        val at = HashMap<String, Int>()
        var text = ""
        // at maps each title to its offset in the text.
        for (title in listOf("One", "Two", "Part A", "Part B", "Three")) {
            at[title] = text.length
            // Each section is its title line and twelve paragraph lines: 877 characters plus 13
            // per title letter. That gives 916 for One and Two, 955 for each Part and 942 for
            // Three.
            text += "$title\n" + "A paragraph of $title that runs long enough to fill a few lines of the column.\n".repeat(12)
        }
        val chapters = listOf("One", "Two", "Three")
        val page = folder.newFile("book.json")
        // Newlines are escaped so the text is a valid JSON string. Each h2 run is six characters
        // long, the length of "Part A" and of "Part B".
        page.writeText("""{"text":"${text.replace("\n", "\\n")}",
            "runs":[{"start":${at["Part A"]},"end":${at["Part A"]!! + 6},"styles":["h2"]},{"start":${at["Part B"]},"end":${at["Part B"]!! + 6},"styles":["h2"]}],
            "anchors":[${chapters.joinToString { """{"name":"$it","at":${at[it]}}""" }}],
            "contents":[${chapters.joinToString { """{"title":"$it","address":"#$it"}""" }}]}""")
        val address = Uri.fromFile(page).toString()
        // The note starts ten characters into Part B and runs for twenty.
        val from = at["Part B"]!! + 10
        File(RuntimeEnvironment.getApplication().filesDir, "notes.json").writeText(
            """{"notes":[{"address":"$address","id":7,"from":$from,"to":${from + 20},"quote":"a note","text":"","pictures":[]}]}""")
        // A resolvable VIEW intent for the page's address lets the shelf offer another app.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(address)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.viewer"; name = "View" } })

        val a = start(page.path)
        val shelf = a.shelf
        fun open() = click(a.bar, "Contents")
        fun rows() = (0 until shelf.list.childCount).map { shelf.list.getChildAt(it) as TextView }
        fun row(title: String) = rows().first { it.text.toString() == title }
        fun pick(title: String) = row(title).let { shelf.list.performItemClick(it, shelf.list.indexOfChild(it), 0) }.also { settle() }
        // A row's background layers, or none when the background is not a LayerDrawable.
        fun layers(title: String) = (row(title).background as? LayerDrawable)?.let { l -> List(l.numberOfLayers) { l.getDrawable(it) } } ?: emptyList()

        open()
        // The last row is left out of this comparison; it is picked at the end.
        assertEquals(listOf("Chapters", "One", "Two", "Three", "Notes", "a note", "Open in"), rows().map { it.text.toString() }.dropLast(1))
        // The percentages fit each chapter's offset over the text's 4684 characters, cut to a
        // whole number. Two starts at 916, which is 19.6%, and Three at 3742, which is 79.9%.
        assertEquals(listOf("0%", "19%", "79%"), chapters.map { layers(it).filterIsInstance<PlaceMark>().single().text })
        assertTrue(layers("One")[0] is GradientDrawable)

        pick("Two")
        assertFalse(shelf.isShown)
        assertEquals(at["Two"], a.main.position())
        open()
        // Once Two is open, its sub-headings Part A and Part B are listed under it.
        assertEquals(listOf("One", "Two", "Part A", "Part B", "Three"), rows().map { it.text.toString() }.subList(1, 6))
        assertTrue(layers("Two")[0] is GradientDrawable)
        // One's mark shows a share of 1 once reading has moved past it.
        assertEquals(1f, layers("One").filterIsInstance<ShareMark>().single().share)
        assertTrue(row("Part A").paddingLeft > row("Two").paddingLeft)

        // A note settles a little below the top.
        pick("a note")
        assertTrue(a.main.position() in at["Part A"]!!..from)
        open()
        // Reading on into the third chapter takes the second's marks away.
        a.main.scrollBy(0, 3000)
        // After scrolling 3000 px, reading is in the third chapter.
        settle()
        assertFalse(rows().any { it.text.startsWith("Part") })
        // A tap on the panel's title keeps the shelf; one beside the panel, on the scrim, hides it.
        val place = IntArray(2).also { shelf.title.getLocationOnScreen(it) }
        tap(a, place[0] + 5f, place[1] + 5f)
        assertTrue(shelf.isShown)
        // x = 5 lies left of the panel, on the scrim.
        tap(a, 5f, place[1] + 5f)
        assertFalse(shelf.isShown)

        open()
        pick("Three")
        assertEquals(at["Three"], a.main.position())
        open()
        pick(rows().last().text.toString())
        // The last row starts the registered viewer.
        assertEquals("View", shadowOf(a).nextStartedActivity.component!!.className)
    }
}
