package io.github.mibelia.brevier

import android.content.Context
import org.json.JSONObject

/** The reader's typography, papers and option lists, read from res/raw/typography.json. */
class Typography(context: Context) {
    val json = JSONObject(context.resources.openRawResource(R.raw.typography).reader().readText())
    /** The pixel size that picture and spacing units are given in. */
    val textPx = json.getDouble("textPx").toFloat()
    /** The text size, in sp, of the shell's own text. */
    val textSize = json.getDouble("textSize").toFloat()

    fun palette(theme: Theme): Palette = Palette(
        when {
            theme.high -> json.getJSONObject("high").getJSONObject(if (theme.dark) "dark" else "light")
            theme.dark -> json.getJSONObject("dark").getJSONObject(theme.darkPaper)
            else -> json.getJSONObject("light").getJSONObject(theme.paper)
        },
    )

    /** The reader's defaults. */
    fun reader(): ReaderType = json.getJSONObject("reader").let {
        ReaderType(
            it.getString("face"), it.getDouble("size").toFloat(), it.getDouble("measure").toFloat(),
            it.getDouble("leading").toFloat(), it.getBoolean("justify"), it.getDouble("paragraphs").toFloat(),
        )
    }
}
