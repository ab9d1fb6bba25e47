package io.github.mibelia.brevier

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor

/**
 * Lets the app's executors and the main looper run, a little time passing, until all is done; a
 * pool's task that is held back is waited for at most 300 ms a round.
 */
fun settle() {
    repeat(8) {
        App.session.submit {}.get()
        val end = System.currentTimeMillis() + 300
        for (pool in listOf(App.pictures, App.work)) {
            while ((pool as ThreadPoolExecutor).activeCount + pool.queue.size > 0 && System.currentTimeMillis() < end) Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

/** MainActivity started on an address (a path is taken as a file; none gives an empty tab), settled. */
fun start(address: String): MainActivity {
    val uri = if (address.contains(':')) Uri.parse(address) else Uri.fromFile(File(address).absoluteFile)
    val intent = if (address.isEmpty()) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, uri)
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    settle()
    return activity
}

/** The text of each shown TextView under view, in order. */
fun shownText(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { shownText(view.getChildAt(it)) }
    view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
    else -> emptyList()
}

fun screen(activity: Activity): View = activity.window.decorView

/** The view and every view under it, in order. */
fun tree(view: View): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { tree(view.getChildAt(it)) } else emptyList()

inline fun <reified T : View> all(view: View): List<T> = tree(view).filterIsInstance<T>()

/** The first shown view under root whose text, or description, is [text]. */
fun named(root: View, text: String) = tree(root).first { it.isShown && (it.contentDescription == text || (it as? TextView)?.text?.toString() == text) }

/** Clicks the view [named] [text] under root, then settles. */
fun click(root: View, text: String) = named(root, text).performClick().also { settle() }

/** A finger's tap, down and up, at x, y in the window; settled. */
fun tap(activity: Activity, x: Float, y: Float) {
    val time = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) activity.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    settle()
}

/** The items of the popup menu shown last. */
fun items() = all<TextView>(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)

fun menu() = items().map { it.text.toString() }

fun pick(item: String) = items().first { it.text == item }.performClick().also { settle() }

/** The bar's Menu, then its [item]. */
fun menu(activity: MainActivity, item: String) {
    click(activity.bar, "Menu")
    pick(item)
}

/** Clicks the control at the end of the settings row labelled [label], then settles. */
fun setting(activity: MainActivity, label: String) =
    (named(activity.settings, label).parent.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) }.performClick().also { settle() }

/** Flips the settings' switch labelled [label], by the menu, and closes the settings. */
fun flip(activity: MainActivity, label: String) {
    menu(activity, "Settings")
    setting(activity, label)
    click(activity.settings, "Done")
}

/** The view drawn on a bitmap of its size, over [paper]. */
fun drawn(view: View, paper: Int = 0): Bitmap =
    Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { it.eraseColor(paper); view.draw(Canvas(it)) }

fun png(file: File, w: Int, h: Int): File = file.apply {
    outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** The intent offered by the chooser the activity started last. */
fun chosen(activity: MainActivity): Intent = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

/** The page's text or JSON written to a new file [name] in the folder; its path. */
fun TemporaryFolder.page(text: Any, name: String = "page.json"): String = newFile(name).apply { writeText(text.toString()) }.path

/** A server on 127.0.0.1, started, answering each request with the body [answer] gives. */
fun serve(answer: (HttpExchange) -> ByteArray): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { val body = answer(it); it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.use { out -> out.write(body) } }
    start()
}

fun HttpServer.at(path: String) = "http://127.0.0.1:${address.port}/$path"
