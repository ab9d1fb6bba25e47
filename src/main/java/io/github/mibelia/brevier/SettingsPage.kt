package io.github.mibelia.brevier

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.text.LineBreaker
import android.os.Build
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.style.LeadingMarginSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import org.json.JSONArray
import java.util.Locale
import kotlin.math.abs

/**
 * The settings page: a scrolling column of settings rows.
 * The callbacks report each change back to the activity.
 */
class SettingsPage(
    activity: MainActivity,
    val fonts: Fonts,
    val changed: (Boolean, Boolean) -> Unit,      // dark theme, images
    val contrasted: (Boolean) -> Unit,
    val papered: (Boolean) -> Unit,
    val colorsChosen: () -> Unit,
    val colorsForgotten: () -> Unit,
    val slid: (Boolean) -> Unit,
    val fullScreened: (Boolean) -> Unit,
    val turned: (Turning) -> Unit,
    val agentChanged: (Boolean, String) -> Unit,
    val notesUnder: (Boolean) -> Unit,
    val keepCopies: (Boolean) -> Unit,
    val forget: () -> Unit,
    val browser: () -> Unit,
    val typeChanged: (ReaderType) -> Unit,
    val metricsOf: () -> Metrics,
) : ScrollView(activity) {

    var dark = false
    var images = true
    /**
     * Stays null until the fine-tuning rows are first folded in or out, which sets it to whether
     * they are shown.
     */
    var fineTune: Boolean? = null
    var theme = Theme()
    val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    init {
        // The page starts hidden; SettingsPageLambda1 with id 0 sets it back to GONE.
        visibility = GONE
        // A clickable page consumes taps on its empty areas, so they do not reach the views
        // underneath.
        isClickable = true
        // Stretches the column to at least the page height, even when the rows are shorter.
        isFillViewport = true
        addView(column)
    }

    companion object {
        /**
         * A sample paragraph set with the reader's metrics, type and palette;
         * only the [first] paragraph is indented, the others get a gap below.
         */
        fun sampleParagraph(
            page: SettingsPage,
            m: Metrics,
            type: ReaderType,
            p: Palette,
            text: String,
            first: Boolean,
        ): TextView = TextView(page.context).apply {
            // The indent span is added only to the first paragraph and only for a positive indent.
            val t = if (first && m.indent > 0)
                SpannableString(text).apply {
                    setSpan(
                        LeadingMarginSpan.Standard(m.indent.toInt(), 0),
                        0, length, Spanned.SPAN_POINT_MARK_MASK,
                    )
                }
            else text
            setText(t)
            // Later paragraphs get the paragraph gap plus the line's extra leading below them,
            // e.g. a gap of 12px and extra of 6px give 18px of bottom padding.
            if (!first) setPadding(0, 0, 0, (m.gap + m.extra).toInt())
            typeface = page.fonts.pick(false, 400, false, type.face).typeface
            // The metrics are already in pixels, so PX keeps the system font scale from being
            // applied a second time.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, m.text)
            setTextColor(p.ink)
            // The extra is added to every line; a multiplier of 1 keeps the font's own line
            // height.
            setLineSpacing(m.extra, 1f)
            // The line length is capped at the measure; the fraction is dropped.
            maxWidth = m.measure.toInt()
            // A fixed English locale makes hyphenation use English patterns whatever the device
            // locale is.
            textLocale = Locale.ENGLISH
            breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY
            // Justified text hyphenates more often, which keeps the gaps between words narrower.
            hyphenationFrequency =
                if (type.justify) Layout.HYPHENATION_FREQUENCY_FULL
                else Layout.HYPHENATION_FREQUENCY_NORMAL
            // justificationMode exists only from API 26, so older devices show ragged-right text.
            if (Build.VERSION.SDK_INT >= 26)
                justificationMode =
                    if (type.justify) LineBreaker.JUSTIFICATION_MODE_INTER_WORD
                    else LineBreaker.JUSTIFICATION_MODE_NONE
        }
    }

    /** An outlined text button that runs [act] when tapped. */
    fun button(text: String, themeInk: Int, palette: Palette, act: () -> Unit) = TextView(context).apply {
        this.text = text; typeface = fonts.medium; setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        setTextColor(themeInk)
        setPadding(
            context.dp(14f), context.dp(8f),
            context.dp(14f), context.dp(8f)
        )
        background = GradientDrawable().apply {
            setStroke(context.dp(1f), palette.rule); cornerRadius = context.dp(6f).toFloat()
        }
        setOnClickListener { act() }
    }

    /**
     * A button labelled with the [selected] one of [choices]. Tapping it
     * opens a single-choice dialog; a different pick goes to [onPicked].
     */
    fun choice(
        palette: Palette,
        title: String,
        choices: List<String>,
        selected: Int,
        onPicked: (Int) -> Unit,
    ): TextView {
        // A selection outside the list, such as -1, is labelled with the first choice. An empty
        // list throws NoSuchElementException.
        val label = choices.getOrElse(selected) { choices.first() }
        return button(label, palette.ink, palette) {
            AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(choices.toTypedArray(), selected) { dialog, which ->
                    dialog.dismiss()
                    // Picking the item that is already selected only closes the dialog.
                    if (which != selected) onPicked(which)
                }
                .show()
        }
    }

    /** A choice over numeric [options], each with a "value" and a "label". */
    fun numbers(
        palette: Palette,
        title: String,
        options: JSONArray,
        current: Float,
        onPicked: (Float) -> Unit,
    ): TextView {
        // Labels and values share indexes. An entry without "value" or "label" throws
        // JSONException.
        val values = List(options.length()) { options.getJSONObject(it).getDouble("value").toFloat() }
        val labels = List(options.length()) { options.getJSONObject(it).getString("label") }
        // Stored floats are matched with a 0.001 tolerance. When nothing matches, the first option
        // is shown and treated as selected.
        val selected = values.indexOfFirst { abs(it - current) < 0.001f }
        return choice(palette, title, labels, selected.coerceAtLeast(0)
        ) { onPicked(values[it]) }
    }

    /** A settings row: label and dim caption on the left, [control] on the right. */
    fun row(label: String, detail: String, control: View, palette: Palette): LinearLayout =
        LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, context.dp(10f), 0, context.dp(10f))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(context, label, fonts, palette.ink, 15f, bold = false))
                addView(label(context, detail, fonts, palette.dim, 13f, bold = false)
                    .apply { setPadding(0, context.dp(2f), context.dp(12f), 0) })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(control)
        }

    /** A section heading in the dim colour. */
    fun section(text: String, palette: Palette): TextView =
        label(context, text, fonts, palette.dim, 13f, bold = true).apply {
            setPadding(0, context.dp(18f), 0, context.dp(4f))
        }

    fun switch_(
        palette: Palette, on: Boolean, onChanged: (Boolean) -> Unit,
    ): Switch = Switch(context).apply {
        isChecked = on
        // Order matters: the first state set that matches wins, and the empty set matches every
        // unchecked state.
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        thumbTintList = ColorStateList(states, intArrayOf(palette.link, palette.dim))
        trackTintList = ColorStateList(
            states, intArrayOf(
                palette.chosen,
                palette.rule
            )
        )
        // The listener is attached after isChecked is set, so the starting value never calls
        // onChanged.
        setOnCheckedChangeListener { _, checked -> onChanged(checked) }
    }

}
