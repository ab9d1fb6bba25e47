package io.github.mibelia.brevier

import android.graphics.Bitmap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric, its host here, on the address given as -Daddress, prints the
 * text on screen and saves a picture of it to target/screen.png. Surefire runs it only by name:
 * mvn -q test -Dtest=Start -Daddress=example/page.json
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
class Start {
    @Test
    fun start() {
        val activity = start(System.getProperty("address").orEmpty())
        val view = screen(activity)
        for (text in shownText(view)) println(text)
        File("target/screen.png").outputStream().use { drawn(view).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
    }
}
