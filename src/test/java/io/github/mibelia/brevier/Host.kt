package io.github.mibelia.brevier

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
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
