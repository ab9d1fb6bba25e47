package io.github.mibelia.brevier

import android.content.DialogInterface
import org.json.JSONObject

// The picture dialog's Remove: takes the picture off its note, then shows the tab's notes again.
class RemoveNotePicture(
    private val noteId: Long,
    private val path: String,
    private val activity: MainActivity,
    private val tab: Tab,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        Core.ask(
            "note.picture.remove",
            JSONObject().put("id", noteId).put("path", path).toString(),
            MainActivity.FALLBACK,
        )
        activity.show(tab)
    }
}
