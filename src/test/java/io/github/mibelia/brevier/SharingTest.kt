package io.github.mibelia.brevier

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class SharingTest {
    @get:Rule val folder = TemporaryFolder()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup() }

    @Before
    fun serve() {
        // Each address serves a text page headed by its path.
        server.createContext("/") { exchange ->
            val body = "# Served ${exchange.requestURI.path}\nSome words.".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun address(name: String) = "http://127.0.0.1:${server.address.port}/$name"

    private fun hand(intent: Intent): MainActivity {
        controller.newIntent(intent)
        settle()
        return controller.get()
    }

    private fun send(text: String? = null, stream: File? = null) = hand(Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_STREAM, stream?.let { Uri.fromFile(it) }))

    private fun click(view: View, text: String): Boolean = when {
        view is TextView && view.text == text -> view.performClick()
        view is ViewGroup -> (0 until view.childCount).any { click(view.getChildAt(it), text) }
        else -> false
    }

    /** Menu, then Share, as a reader picks them. */
    private fun share(activity: MainActivity) {
        click(activity.bar, "Menu")
        click(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView, "Share")
        settle()
    }

    @Test
    fun sharesTheAddressAndOpensWhatIsSharedIn() {
        val page = folder.newFile("page.txt").apply { writeText("# A shared page\nSome words.") }
        val activity = hand(Intent(Intent.ACTION_VIEW, Uri.fromFile(page)))
        assertEquals("A shared page", activity.heading.text.toString())
        share(activity)
        val offer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, offer.action)
        val sent = offer.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Uri.fromFile(page).toString(), sent.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("A shared page", sent.getStringExtra(Intent.EXTRA_SUBJECT))
        send(text = "see ${address("a.txt")} please")
        assertEquals(address("a.txt"), activity.currentTab()!!.address)
        assertEquals("Served /a.txt", activity.heading.text.toString())
        send(stream = folder.newFile("b").apply { writeText("read ${address("b.txt")}\n") })
        assertEquals("Served /b.txt", activity.heading.text.toString())
    }

    @Test
    fun saysWhatItCannotShareOrRead() {
        share(controller.get())
        assertEquals("Nothing to share", controller.get().notice.text.toString())
        send(text = "no address here")
        assertEquals("No web address in the shared text", controller.get().notice.text.toString())
        // Shared text is read up to 64 KiB, and no further.
        val tail = " ${address("c.txt")}"
        send(stream = folder.newFile("over").apply { writeText(" ".repeat(65537 - tail.length) + tail) })
        assertEquals("The shared text could not be read", controller.get().notice.text.toString())
        send(stream = folder.newFile("full").apply { writeText(" ".repeat(65536 - tail.length) + tail) })
        assertEquals("Served /c.txt", controller.get().heading.text.toString())
    }
}
