/*
 * Checks how notes kept for a page show and behave in the reader. Each test writes a small page
 * into the temporary folder and a notes.json into the app's files folder, then starts the activity
 * on that page. Every note entry carries the page's file address. The first test follows one
 * placed note and one unplaced note through the washed text, the card and its menu, the picture
 * dialog, the shelf, the strip, the Markdown export and the setting that hides cards. The second
 * removes the only note and finds nothing left to share.
 */
package io.github.mibelia.brevier

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
class NotesTest {
    @get:Rule val folder = TemporaryFolder()

    // A page of two paragraphs, and the notes kept for it.
    private fun page(vararg notes: String): String {
        val page = folder.page("""{"text":"First paragraph with a note.\nSecond paragraph.\n"}""")
        // Each note fragment is spliced in after an address equal to Uri.fromFile of the page
        // path, so the notes match the page returned. With no fragments the list is empty:
        // {"notes":[]}.
        File(RuntimeEnvironment.getApplication().filesDir, "notes.json").writeText("""{"notes":[${notes.joinToString { """{"address":"${Uri.fromFile(File(page))}",$it}""" }}]}""")
        return page
    }

    @Test
    fun notesShowWashedAndAsCardsInTheShelfAndStripAndExport() {
        val picture = png(folder.newFile("mine.png"), 40, 20).path
        // Offsets 6 to 15 cover "paragraph" in "First paragraph", since "First " is six
        // characters. A from and to of -1 give a note with no place in the text.
        val activity = start(page(""""id":1,"from":6,"to":15,"quote":"paragraph","text":"My thought","pictures":["$picture"]""",
            """"id":2,"from":-1,"to":-1,"quote":"Lost words","text":"Gone","pictures":[]"""))
        settle()
        val text = activity.main.proses.single().text as Spanned
        // Only the placed note gets a Wash span, over exactly its range. The unplaced one adds
        // none, and single() below shows it gets no card either.
        assertEquals(listOf(6 to 15), text.getSpans(0, text.length, Wash::class.java).map { text.getSpanStart(it) to text.getSpanEnd(it) })
        val card = all<ArticleView.NoteCard>(activity.main).single()
        assertEquals(listOf("My thought"), shownText(card))

        // A tap on the card opens the note menu where the finger went down.
        val at = IntArray(2).also { card.getLocationOnScreen(it) }.map { it + 20f }
        // Taps 20 px inside the card's top-left corner, in screen coordinates.
        tap(activity, at[0], at[1])
        assertEquals(listOf("paragraph", "Remove note", "Share notes"), menu())
        val place = items()[0].rootView.layoutParams as WindowManager.LayoutParams
        // The menu window's x and y equal the touch point, truncated to whole pixels.
        assertEquals(at.map { it.toInt() }, listOf(place.x, place.y))

        // Its picture opens in a dialog, whose Remove takes the picture off the note.
        all<ImageView>(card).single().performClick()
        settle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(all<ImageView>(dialog.window!!.decorView).any { it.drawable != null })
        // The negative button is the dialog's Remove.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        assertEquals(0, all<ImageView>(all<ArticleView.NoteCard>(activity.main).single()).size)

        // The shelf lists both notes, the unplaced one dimmed; the strip has one square.
        click(activity.bar, "Contents")
        val list = activity.shelf.list
        // Adapter positions 1 and 2 hold the two note rows; each row is read as its text and its
        // colour.
        val rows = (1..2).map { (list.adapter.getView(it, null, list) as TextView).let { row -> row.text.toString() to row.currentTextColor } }
        assertEquals(listOf("paragraph\nMy thought" to activity.palette.ink, "Lost words\nGone" to activity.palette.dim), rows)
        activity.shelf.hide()
        val strip = drawn(activity.strip)
        // One row of the strip at mid-height, true wherever a pixel has the note rule's colour.
        val line = (0 until strip.width).map { strip.getPixel(it, strip.height / 2) == activity.palette.noteRule }
        // Counts false-to-true steps, one per square. The leading false lets a square that starts
        // at x = 0 count too, so [T, T, F, T] gives two.
        assertEquals(1, (listOf(false) + line).zipWithNext().count { !it.first && it.second })

        menu(activity, "Share notes")
        val sent = chosen(activity)
        assertEquals("text/markdown", sent.type)
        // The unplaced note is exported as well, its quote as a Markdown quote line.
        assertTrue("> Lost words" in activity.contentResolver.openInputStream(sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)!!.reader().readText())

        flip(activity, "Notes under the text")
        assertEquals(0, all<ArticleView.NoteCard>(activity.main).size)
    }

    @Test
    fun removingTheLastNoteLeavesNoneToShare() {
        val activity = start(page(""""id":1,"from":0,"to":5,"quote":"First","pictures":[]"""))
        // Here a click on the card, rather than a tap, opens the note menu.
        all<ArticleView.NoteCard>(activity.main).single().performClick()
        pick("Remove note")
        assertEquals(0, all<ArticleView.NoteCard>(activity.main).size)
        menu(activity, "Share notes")
        assertEquals("No notes yet", activity.notice.text.toString())
    }
}
