/*
 * Checks what the activity shares and what it opens when handed VIEW and SEND intents. One
 * activity, built lazily and started with ACTION_MAIN, takes each later intent through newIntent.
 * A local server answers every path with a page headed by that path. SEND text, or the text of a
 * SEND stream, is searched for a web address, which is then opened. The tests also cover a cold
 * start by a content stream, and the notices for nothing to share, no address, and text too long
 * to read.
 */
package io.github.mibelia.brevier

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SharingTest {
    @get:Rule val folder = TemporaryFolder()
    // Each address serves a text page headed by its path.
    private val server = serve { "# Served ${it.requestURI.path}\nSome words.".toByteArray() }
    /**
     * Lazy, so the activity is built on first use and then reused for every intent in the test.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup() }

    @After
    fun stop() = server.stop(0)

    private fun address(name: String) = server.at(name)

    private fun hand(intent: Intent): MainActivity {
        // The intent goes to the activity already running; settle lets its load finish before that
        // same activity is returned.
        controller.newIntent(intent)
        settle()
        return controller.get()
    }

    /**
     * Either extra may be null; a stream is given as a file address.
     */
    private fun send(text: String? = null, stream: File? = null) = hand(Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_STREAM, stream?.let { Uri.fromFile(it) }))

    @Test
    fun sharesTheAddressAndOpensWhatIsSharedIn() {
        val page = folder.newFile("page.txt").apply { writeText("# A shared page\nSome words.") }
        val activity = hand(Intent(Intent.ACTION_VIEW, Uri.fromFile(page)))
        assertEquals("A shared page", activity.heading.text.toString())
        menu(activity, "Share")
        val offer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, offer.action)
        val sent = offer.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared text is the page's address, and the subject is its heading.
        assertEquals(Uri.fromFile(page).toString(), sent.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("A shared page", sent.getStringExtra(Intent.EXTRA_SUBJECT))
        // The address is found inside surrounding words, and the closing full stop is not taken as
        // part of it.
        send(text = "See ${address("a.txt")}.")
        assertEquals(address("a.txt"), activity.currentTab()!!.address)
        assertEquals("Served /a.txt", activity.heading.text.toString())
        // A stream's file needs no extension; its contents are searched the same way as text.
        send(stream = folder.newFile("b").apply { writeText("read ${address("b.txt")}\n") })
        assertEquals("Served /b.txt", activity.heading.text.toString())
    }

    /** A cold start by a SEND whose stream is a content: address, of a file in the app's shared folder holding [text]. */
    private fun coldStream(text: String): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.filesDir, "shared/stream.txt").apply { parentFile!!.mkdirs(); writeText(text) }
        // The stream is a content address for a file under filesDir/shared.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri(app, file))
        return Robolectric.buildActivity(MainActivity::class.java, send).setup().get().also { settle() }
    }

    @Test
    fun aColdStartByAContentStreamGivesOneTab() {
        val a = coldStream("read ${address("d.txt")}\n")
        assertEquals(listOf(address("d.txt")), a.tabs.map { it.address })
        assertEquals("Served /d.txt", a.heading.text.toString())
        val b = coldStream("no address here")
        // Even with no address found, the start leaves one tab, whose address is empty.
        assertEquals(listOf(""), b.tabs.map { it.address })
        assertEquals("No web address in the shared text", b.notice.text.toString())
    }

    @Test
    fun saysWhatItCannotShareOrRead() {
        menu(controller.get(), "Share")
        assertEquals("Nothing to share", controller.get().notice.text.toString())
        send(text = "no address here")
        assertEquals("No web address in the shared text", controller.get().notice.text.toString())
        // Shared text is read up to 64 KiB, and no further.
        val tail = " ${address("c.txt")}"
        // With ASCII text the over file is 65537 bytes and the full one 65536. So one byte past 64
        // KiB makes the whole text unreadable, rather than cut short.
        send(stream = folder.newFile("over").apply { writeText(" ".repeat(65537 - tail.length) + tail) })
        assertEquals("The shared text could not be read", controller.get().notice.text.toString())
        send(stream = folder.newFile("full").apply { writeText(" ".repeat(65536 - tail.length) + tail) })
        assertEquals("Served /c.txt", controller.get().heading.text.toString())
    }
}
