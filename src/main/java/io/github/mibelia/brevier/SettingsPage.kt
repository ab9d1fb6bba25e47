/*
 * Builds a hidden, scrolling settings screen of switches and choice buttons, each wired to a small
 * callback class picked by an integer kind. fill reads the host's palette, reader type, type
 * options JSON and page-turning settings, clears the column and adds every row again. The rows
 * only show the host's current values after fill runs again. Callbacks report each change through
 * the constructor's function values. dark, images, theme and fineTune are page state that fill and
 * the callbacks read back. Two sample paragraphs preview the reader's metrics, face and
 * justification.
 */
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
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import org.json.JSONArray
import java.util.Locale
import kotlin.jvm.internal.Ref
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

    /**
     * SettingsAction kinds 1 and 10 set one of dark and images and pass both to changed; fill
     * reads them for the switches' start states.
     */
    var dark = false
    var images = true
    /**
     * null and false both keep the fine-tuning rows folded; FoldOrZoom kind 0 writes it so the
     * fold survives fill rebuilding the rows.
     */
    var fineTune: Boolean? = null
    /**
     * fill takes the high-contrast switch from theme.high and shows Tinted paper as on for any
     * paper other than "white".
     */
    var theme = Theme()
    val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    init {
        // The page starts hidden; SettingsAction with kind 0 sets it back to GONE.
        visibility = GONE
        // A clickable view consumes the touches it gets, so taps on the page don't reach views
        // beneath it.
        isClickable = true
        // Stretches the column to at least the visible height even when the rows are few.
        isFillViewport = true
        addView(column)
    }

    companion object {
        /**
         * fill relies on exactly two entries: SAMPLE[0] is set as the indented first paragraph and
         * SAMPLE[1] as the following one.
         */
        val SAMPLE = listOf(
            "The reader sets each page in the type you choose here: its face, its size, the room between lines and " +
                "how wide a line may run before it breaks.",
            "A second paragraph shows how paragraphs part: by an indent on the first line, or by a gap between them.",
        )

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
            // The margin applies to the first line only (rest 0) and is truncated to whole pixels,
            // e.g. indent 24.7 gives 24. With indent 0 or less the plain string is used.
            val t = if (first && m.indent > 0)
                SpannableString(text).apply {
                    setSpan(
                        LeadingMarginSpan.Standard(m.indent.toInt(), 0),
                        0, length, Spanned.SPAN_POINT_MARK_MASK,
                    )
                }
            else text
            setText(t)
            // The space below is paragraph gap plus extra leading, truncated; e.g. gap 12.6 and
            // extra 4.2 give 16 px.
            if (!first) setPadding(0, 0, 0, (m.gap + m.extra).toInt())
            typeface = page.fonts.pick(false, 400, false, type.face).typeface
            setTextSize(TypedValue.COMPLEX_UNIT_PX, m.text)
            setTextColor(p.ink)
            // Adds extra as pixels between lines with multiplier 1, as the reader's leading does.
            setLineSpacing(m.extra, 1f)
            // maxWidth caps the line length at the measure, so the sample wraps where a page line
            // would.
            maxWidth = m.measure.toInt()
            textLocale = Locale.ENGLISH
            breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY
            // Justified text gets full hyphenation, which narrows the word gaps that justification
            // stretches.
            hyphenationFrequency =
                if (type.justify) Layout.HYPHENATION_FREQUENCY_FULL
                else Layout.HYPHENATION_FREQUENCY_NORMAL
            // justificationMode exists only from API 26, so older devices show ragged lines even
            // with justify on.
            if (Build.VERSION.SDK_INT >= 26)
                justificationMode =
                    if (type.justify) LineBreaker.JUSTIFICATION_MODE_INTER_WORD
                    else LineBreaker.JUSTIFICATION_MODE_NONE
        }
    }

    /** Builds the rows anew from the host's settings. */
    fun fill(host: MainActivity) {
        val p = host.palette
        val type = host.reader
        val options = host.type.json
        // Clearing first lets fill run again without doubling the rows.
        column.removeAllViews()
        setBackgroundColor(p.paper)
        column.setPadding(context.dp(20f), context.dp(8f), context.dp(20f), context.dp(24f))
        fun add(label: String, detail: String, control: View) = column.addView(row(label, detail, control, p))
        column.addView(section("Look", p))
        // Kind 11 has no branch in SettingsAction's Boolean invoke, so the high-contrast switch
        // goes to contrasted.
        add("Dark", "Light text on dark paper", switch(p, dark, SettingsAction(10, this)))
        add("High contrast", "Plain black and white", switch(p, theme.high, SettingsAction(11, this)))
        add("Tinted paper", "Ivory or warm rather than plain", switch(p, theme.paper != "white", papered))
        add("Pictures", "Load pictures with the page", switch(p, images, SettingsAction(1, this)))
        add("Your colours", "A palette file of your own", button("Choose", p.ink, p, SettingsAction(5, this)))
        add("", "Back to the usual colours", button("Forget", p.ink, p, SettingsAction(6, this)))
        column.addView(section("Type", p))
        // A face missing from the list gives -1 here; choice then labels the button with the first
        // face and checks no item, so any pick is reported.
        val faces = ArrayList(List(options.getJSONArray("faces").length()) { options.getJSONArray("faces").getString(it) })
        add("Typeface", "", choice(p, "Typeface", faces, faces.indexOf(type.face), Callback(this, type, faces, 1)))
        add("Text size", "", numbers(p, "Text size", options.getJSONArray("sizes"), type.size, TypeSetting(0, this, type)))
        // Metrics are fetched again on each fill for the two samples.
        val m = metricsOf()
        column.addView(sampleParagraph(this, m, type, p, SAMPLE[0], true))
        column.addView(sampleParagraph(this, m, type, p, SAMPLE[1], false))
        // The fine-tuning rows share one layout so FoldOrZoom can hide them together; its start
        // state follows fineTune.
        val fine = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            visibility = if (fineTune == true) VISIBLE else GONE
        }
        // The empty action is replaced by the FoldOrZoom listener set next, since a view keeps one
        // click listener; the button is passed in so its label can change.
        val fold = button(if (fineTune == true) "Hide" else "Show", p.ink, p) {}
        fold.setOnClickListener(FoldOrZoom(0, fine, this, fold))
        add("Fine tuning", "Paragraphs, measure and leading", fold)
        fine.addView(row("Paragraphs", "", numbers(p, "Paragraphs", options.getJSONArray("paragraphs"), type.paragraphs, TypeSetting(1, this, type)), p))
        fine.addView(row("Measure", "", numbers(p, "Measure", options.getJSONArray("measures"), type.measure, TypeSetting(2, this, type)), p))
        fine.addView(row("Leading", "", numbers(p, "Leading", options.getJSONArray("leadings"), type.leading, TypeSetting(3, this, type)), p))
        fine.addView(row("Justify", "Even right edges", switch(p, type.justify, TypeSetting(4, this, type)), p))
        column.addView(fine)
        column.addView(section("Turning pages", p))
        // One shared ref lets the four TurningSwitch callbacks build each change on the last;
        // copying host.turning each time would undo an earlier switch.
        val turning = Ref.ObjectRef<Turning>().apply { element = host.turning }
        add("Keys", "The volume keys turn", switch(p, host.turning.keys, TurningSwitch(0, this, turning)))
        add("Taps", "A tap at either side turns", switch(p, host.turning.taps, TurningSwitch(1, this, turning)))
        add("Swipes", "A sideways swipe turns", switch(p, host.turning.swipes, TurningSwitch(2, this, turning)))
        add("Left hand", "Forward on the left", switch(p, host.turning.leftHand, TurningSwitch(3, this, turning)))
        add("Bar slides away", "While you read down", switch(p, host.slides, SettingsAction(2, this)))
        add("Full screen", "Hide the system bars", switch(p, host.fullScreen, SettingsAction(3, this)))
        column.addView(section("Notes and copies", p))
        add("Notes under the text", "Cards where each note ends", switch(p, host.notesUnder, SettingsAction(4, this)))
        add("Keep copies", "Keep what you read", switch(p, host.keep, SettingsAction(8, this)))
        // Kind 9 has no branch in the button invoke, so it falls through to forget.
        add("", "Delete the kept copies", button("Forget", p.ink, p, SettingsAction(9, this)))
        add("Default browser", "Open web links here", button("Choose", p.ink, p, SettingsAction(7, this)))
        column.addView(section("Developer", p))
        // The switch and the text watcher share own and line, so agentChanged always gets the
        // current flag with the last accepted text.
        val own = Ref.BooleanRef().apply { element = host.ownAgent }
        val line = Ref.ObjectRef<String>().apply { element = host.agent }
        val field = EditText(context).apply {
            setText(line.element)
            setTextColor(p.ink)
            visibility = if (own.element) VISIBLE else GONE
        }
        // The listener is added after setText, so filling the field doesn't report a change.
        field.addTextChangedListener(AgentWatcher(line, this, own))
        add("Own user agent", "Sent with every page", switch(p, own.element, OwnAgentSwitch(own, field, this, line)))
        column.addView(field)
        // Kind 0 hides the page.
        column.addView(button("Done", p.ink, p, SettingsAction(0, this)), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = context.dp(16f) })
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
        // act runs on every tap; choice passes a lambda that opens its dialog.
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
        // An out-of-range selected, such as -1 from the typeface lookup, labels the button with
        // the first choice; an empty list throws NoSuchElementException.
        val label = choices.getOrElse(selected) { choices.first() }
        return button(label, palette.ink, palette) {
            AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(choices.toTypedArray(), selected) { dialog, which ->
                    dialog.dismiss()
                    // Picking the checked item only closes the dialog. selected is fixed when the
                    // button is built, so the comparison uses the old index until fill runs again.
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
        // Reading both lists by index keeps values[i] paired with labels[i].
        val values = List(options.length()) { options.getJSONObject(it).getDouble("value").toFloat() }
        val labels = List(options.length()) { options.getJSONObject(it).getString("label") }
        // Matching within 0.001 absorbs float rounding. With no match, -1 becomes 0 below, so the
        // first option is shown and checked, and picking it reports nothing.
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

    /**
     * A switch tinted from the palette: thumb link and track chosen while on, dim and rule while
     * off.
     */
    fun switch(
        palette: Palette, on: Boolean, onChanged: (Boolean) -> Unit,
    ): Switch = Switch(context).apply {
        isChecked = on
        // ColorStateList uses the first matching state set, so the checked entry must precede the
        // empty set, which matches any state.
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        thumbTintList = ColorStateList(states, intArrayOf(palette.link, palette.dim))
        trackTintList = ColorStateList(
            states, intArrayOf(
                palette.chosen,
                palette.rule
            )
        )
        // The listener is set after isChecked, so setting the start state doesn't call onChanged.
        setOnCheckedChangeListener { _, checked -> onChanged(checked) }
    }

}
