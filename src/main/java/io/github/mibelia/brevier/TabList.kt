package io.github.mibelia.brevier

import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

// The tab list: a header with the Tabs caption over a ListView of tabs,
// one row each with its title, its address and a close button.
class TabList(
  activity: MainActivity, private val fonts: Fonts,
  private val choose: (Int) -> Unit, private val close: (Int) -> Unit,
  private val fresh: () -> Unit
) : LinearLayout(activity) {
  private val caption = TextView(activity).apply {
    text = "Tabs"
    setTypeface(fonts.medium)
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
  }
  lateinit var add: ImageButton
  private val head = LinearLayout(activity)
  private val list = ListView(activity)
  var items: List<Pair<String, String>> = emptyList()
    private set
  var current = 0
  lateinit var palette: Palette
  lateinit var hide: ImageButton

  init {
    orientation = VERTICAL
    visibility = GONE
    // Clickable so touches inside the panel don't reach views beneath it.
    isClickable = true   // swallow touches inside the panel
    head.gravity = Gravity.CENTER_VERTICAL
    head.setPadding(dp(activity, 16f), dp(activity, 8f), dp(activity, 8f), dp(activity, 8f))
    // Zero width with weight 1 lets the caption take the spare width of the header.
    head.addView(caption, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    addView(head)
    list.divider = null
    list.adapter = Adapter()
    list.setOnItemClickListener { _, _, which, _ -> choose(which) }
    // Height 0 with weight 1 makes the list fill what the header leaves.
    addView(list, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
  }

  // Shows the tabs as (title, address) with the chosen one, in the palette given.
  fun show(tabs: List<Pair<String, String>>, chosen: Int, palette: Palette) {
    items = tabs
    current = chosen
    this.palette = palette
    if (::add.isInitialized) {
      head.removeView(add)
      head.removeView(hide)
    }
    add = iconButton(context, R.drawable.ic_add, "New tab", palette) { fresh() }
    hide = iconButton(context, R.drawable.ic_hide, "Hide tabs", palette) { visibility = GONE }
    head.addView(add)
    head.addView(hide)
    setBackgroundColor(palette.paper)
    caption.setTextColor(palette.ink)
    (list.adapter as BaseAdapter).notifyDataSetChanged()
    visibility = VISIBLE
  }

  // Each row that swipes flies off to its side and closes — same as the x.
  private inner class Adapter : BaseAdapter() {
    override fun getCount() = items.size
    override fun getItem(which: Int) = items[which]
    override fun getItemId(which: Int) = which.toLong()
    override fun getView(which: Int, reuse: View?, parent: ViewGroup): View {
      // reuse is ignored: each call builds a new row, so a row left swiped off is never shown
      // again. A swipe closes the tab at this position, like the close button.
      val row = SwipeRow(context) { close(which) }
      row.gravity = Gravity.CENTER_VERTICAL
      row.setPadding(dp(context, 16f), dp(context, 6f), dp(context, 4f), dp(context, 6f))
      // The current tab gets a solid fill; the others a pressable background.
      row.background = if (which == current) GradientDrawable().apply {
        setColor(palette.chosen)
      } else pressable(palette.touched, 0f)
      val column = LinearLayout(context).apply { orientation = VERTICAL }
      val (title, link) = items[which]
      column.addView(label(context, title, fonts, palette.ink, 15f, false).apply {
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
      })
      if (link.isNotEmpty()) {
        column.addView(label(context, link, fonts, palette.dim, 12f, false).apply {
          maxLines = 1
          // Middle ellipsis keeps both the start and the end of a long address.
          ellipsize = TextUtils.TruncateAt.MIDDLE
        })
      }
      row.addView(column, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
      row.addView(iconButton(context, R.drawable.ic_close, "Close tab", palette) {
        close(which)
      })
      row.setOnClickListener { choose(which) }
      return row
    }
  }
}
