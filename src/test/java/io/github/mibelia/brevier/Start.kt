package io.github.mibelia.brevier

import android.graphics.Bitmap
import android.graphics.Canvas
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
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
    }
}
