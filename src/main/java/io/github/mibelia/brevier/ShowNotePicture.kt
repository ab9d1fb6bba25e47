package io.github.mibelia.brevier

import android.graphics.Bitmap
import android.widget.ImageView

// Renders a note's picture for its dialog and installs it on the main thread.
class ShowNotePicture(
    private val activity: MainActivity,
    private val path: String,
    private val width: Int,
    private val paper: Int,
    private val photo: ImageView,
) : Runnable {

    override fun run() {
        val bitmap = TypeOrPicture(1, width, paper, path = path, activity = activity)() as Bitmap?
        photo.post(Deferred(bitmap, photo, 2))
    }
}
