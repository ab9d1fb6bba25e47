/*
 * Runs the reader screen: onCreate reads every setting from SharedPreferences, builds a page view
 * under a bar, then lays the shelf, tab list, settings, find bar and notice over it, and only then
 * applies the look and opens the launching intent. Tabs live in one list with an index for the
 * current one. Loading and note lookups call Core.ask on App.session, parse the JSON reply and
 * hand the result back through runOnUiThread, where it is shown only if its tab is still current.
 * Every setting change goes through save, and most also go through applyLook, which recolours the
 * views and shows the current tab again.
 */
package io.github.mibelia.brevier

import android.animation.ValueAnimator
import android.app.Activity
import android.app.role.RoleManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.accessibility.AccessibilityManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import java.io.File

/** The reader: a page under a bar, with tabs, contents, notes, find and settings over it. */
class MainActivity : Activity() {
    companion object {
        /** The address on screen, for the crash report. */
        @JvmStatic
        var showing: String? = null
        /**
         * Used as the reply text for requests whose answer only needs to parse as JSON.
         */
        const val FALLBACK = """{"error":"panic","headline":"Brevier ran into a bug"}"""
        /**
         * Given to Core.ask with each load; it parses through of(json, asked) because its page has
         * the text and all five arrays that of(Page) reads with getJSONArray, and with ok false
         * the title comes from headline.
         */
        const val LOAD_FALLBACK = """{"ok":false,"headline":"Brevier ran into a bug","page":{"text":"Brevier ran into a bug",""" +
            """"runs":[],"links":[],"anchors":[],"contents":[],"blocks":[]}}"""
    }

    lateinit var root: FrameLayout
    lateinit var main: ArticleView
    lateinit var bar: LinearLayout
    lateinit var notice: TextView
    lateinit var fonts: Fonts
    lateinit var palette: Palette
    lateinit var type: Typography
    lateinit var prefs: SharedPreferences
    lateinit var strip: ProgressStrip
    lateinit var heading: TextView
    lateinit var shelf: Shelf
    lateinit var tabList: TabList
    lateinit var settings: SettingsPage
    lateinit var finder: LinearLayout
    lateinit var field: EditText
    lateinit var count: TextView
    /**
     * Replaced in onCreate by the stored theme; the default only stands until then.
     */
    var readerTheme = Theme()
    lateinit var reader: ReaderType
    var turning = Turning()
    var images = true
    var notesUnder = true
    var slides = true
    var fullScreen = false
    var keep = false
    var ownAgent = false
    var agent = ""
    /**
     * Raw JSON text of a palette chosen by the user; null means the theme's palette from
     * Typography.
     */
    var colors: String? = null
    /** The last raw touch, where menus open. */
    var touched = Pair(0, 0)
    /** The last closed tab and where it stood, for undo. */
    var closed: Pair<Tab, Int>? = null
    /** The bar is called back by a middle tap. */
    var called = false
    /** How far the bar is slid away now. */
    var hidden = 0f
    /**
     * current indexes tabs, and currentTab reads it with getOrNull, so an index past the end gives
     * no tab instead of throwing.
     */
    val tabs = ArrayList<Tab>()
    var current = 0
    /**
     * Kept as one object so notice can cancel a pending hide with removeCallbacks; it also drops
     * the click listener, so an undo cannot fire from a hidden notice.
     */
    private val hideNotice = Runnable {
        notice.visibility = View.GONE
        notice.setOnClickListener(null)
    }

    /**
     * Asked of the system on every read, so a change in touch exploration is seen at the next
     * fitSystemBars.
     */
    val assisted: Boolean
        get() = (getSystemService(ACCESSIBILITY_SERVICE) as AccessibilityManager).isTouchExplorationEnabled

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("settings", MODE_PRIVATE)
        type = Typography(this)
        fonts = Fonts()
        // The defaults only fill in keys that were never saved.
        val defaults = type.reader()
        readerTheme = Theme(prefs.getBoolean("dark", false), prefs.getBoolean("high", false),
            prefs.getString("paper", "ivory")!!, prefs.getString("darkPaper", "warm")!!)
        reader = ReaderType(prefs.getString("face", defaults.face)!!, prefs.getFloat("size", defaults.size),
            prefs.getFloat("measure", defaults.measure), prefs.getFloat("leading", defaults.leading),
            prefs.getBoolean("justify", defaults.justify), prefs.getFloat("paragraphs", defaults.paragraphs))
        turning = Turning(prefs.getBoolean("taps", false), prefs.getBoolean("swipes", false),
            prefs.getBoolean("keys", false), prefs.getBoolean("leftHand", false))
        images = prefs.getBoolean("images", true)
        notesUnder = prefs.getBoolean("notesUnder", true)
        slides = prefs.getBoolean("slides", true)
        fullScreen = prefs.getBoolean("fullScreen", false)
        keep = prefs.getBoolean("keep", false)
        ownAgent = prefs.getBoolean("ownAgent", false)
        agent = prefs.getString("agent", "")!!
        colors = prefs.getString("colors", null)

        root = FrameLayout(this)
        main = ArticleView(this)
        main.fonts = fonts
        // The top padding equals the 54dp bar height, so the page starts below the bar; covered
        // tells the page the same height.
        main.setPadding(0, dp(this, 54f), 0, dp(this, 24f))
        main.covered = dp(this, 54f)
        root.addView(main)
        bar = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Taps on the bar stay off the page beneath it.
            isClickable = true
        }
        val buttons = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        heading = TextView(this).apply {
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
        }
        strip = ProgressStrip(this)
        // The 48dp row of buttons plus the 6dp strip make up the 54dp given to the bar below.
        bar.addView(buttons, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(this, 48f)))
        bar.addView(strip, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(this, 6f)))
        root.addView(bar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(this, 54f)))
        notice = TextView(this).apply {
            visibility = View.GONE
            setPadding(dp(context, 16f), dp(context, 12f), dp(context, 16f), dp(context, 12f))
        }
        finder = LinearLayout(this).apply {
            visibility = View.GONE
            gravity = Gravity.CENTER_VERTICAL
        }
        field = EditText(this).apply { hint = "Find in the page" }
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs on each edit; an empty field shows nothing rather than "Not found".
            override fun afterTextChanged(e: Editable?) {
                val found = main.find(e.toString())
                count.text = if (e.isNullOrEmpty()) "" else if (found == 0) "Not found" else "$found found"
            }
        })
        // Assigned after the watcher is added, which works because the watcher only reads count
        // once the text changes.
        count = TextView(this)
        finder.addView(field, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        finder.addView(count)
        root.addView(finder, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // The page's end stays above the find bar.
        finder.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> main.setPadding(0, main.paddingTop, 0, v.height + dp(this, 24f)) }
        // Any row, a header included, hides the shelf once its action is done.
        shelf = Shelf(this, fonts) { row ->
            when (row) {
                is ShelfRow.Jump -> main.settle(row.at, 0f)
                is ShelfRow.Note -> main.settle(row.note.from, 0.3f)
                is ShelfRow.Open -> Callback(this, row.system.intent, row.system.resolve, 4)()
                is ShelfRow.Header -> Unit
            }
            shelf.hide()
        }
        root.addView(shelf)
        tabList = TabList(this, fonts, { which -> choose(which) }, { which -> close(which) }, { fresh() })
        root.addView(tabList)
        // Changes that alter the look go through applyLook, which also saves; the others only
        // save.
        settings = SettingsPage(
            this, fonts,
            changed = { dark, pictures ->
                readerTheme = readerTheme.copy(dark = dark)
                images = pictures
                applyLook()
            },
            contrasted = { high ->
                readerTheme = readerTheme.copy(high = high)
                applyLook()
            },
            papered = { tinted ->
                readerTheme = readerTheme.copy(paper = if (tinted) "ivory" else "white", darkPaper = if (tinted) "warm" else "black")
                applyLook()
            },
            colorsChosen = {
                val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                try {
                    // Request code 1 is the only one onActivityResult acts on.
                    startActivityForResult(pick, 1)
                } catch (e: ActivityNotFoundException) {
                    notice("No app picks files")
                }
            },
            colorsForgotten = {
                colors = null
                applyLook()
            },
            slid = { on ->
                slides = on
                if (barPinned()) placeBar(0f)
                save()
            },
            fullScreened = { on ->
                fullScreen = on
                fitSystemBars()
                save()
            },
            turned = { new ->
                turning = new
                save()
            },
            agentChanged = { own, line ->
                ownAgent = own
                agent = line
                save()
            },
            notesUnder = { on ->
                notesUnder = on
                applyLook()
            },
            keepCopies = { on ->
                keep = on
                save()
            },
            forget = {
                App.session.execute { Core.ask("forget", "", FALLBACK) }
                notice("Kept copies forgotten")
            },
            browser = {
                val roles = getSystemService(RoleManager::class.java)!!
                if (!BrowserRole.isBrowserRoleAvailable(roles)) {
                    notice("This device has no default browser to choose")
                } else if (BrowserRole.isBrowserRoleHeld(roles)) {
                    notice("Brevier is your default browser")
                } else {
                    // Request code 2 is returned from early in onActivityResult, which acts only
                    // on code 1.
                    startActivityForResult(BrowserRole.createBrowserRoleIntent(roles), 2)
                }
            },
            typeChanged = { new ->
                reader = new
                applyLook()
            },
            metricsOf = { metrics() },
        )
        root.addView(settings)
        // The notice lies over every panel, so it is seen and touched while one is open.
        root.addView(notice, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        buttons.addView(word("Tabs") { showTabs() })
        buttons.addView(heading, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        buttons.addView(word("Contents") { openShelf() })
        buttons.addView(word("Menu") { mainMenu() })
        // No page gives null; otherwise the position, the text length and the chapter offsets.
        strip.source = {
            main.page?.let { page -> Triple(main.position(), page.text.length, chapters(page).map { it.at }) }
        }
        // Only notes that are placed on the page are marked on the strip.
        strip.notes = { main.notes.filter { it.placed }.map { it.from } }
        setContentView(root)
        // applyLook comes after every view is built, since it sets colours on each of them and
        // reads the lateinit fields.
        applyLook()
        fitSystemBars()
        // Opening comes last, once the page view and the tab list exist.
        open(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent that reaches the running activity opens the same way as the first one.
        open(intent)
    }

    // The address of a VIEW, the text of a SEND, or else an empty tab.
    private fun open(intent: Intent?) {
        val data = intent?.data
        val stream = if (intent?.action == Intent.ACTION_SEND) intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) else null
        // The branches are tried in order: a VIEW with data always opens a new tab, a SEND
        // carrying a stream never reaches the text branch, and any other intent opens nothing
        // here.
        when {
            intent?.action == Intent.ACTION_VIEW && data != null -> follow(data.toString(), true)
            stream != null -> App.work.execute(Deferred(this, stream, 6))
            intent?.action == Intent.ACTION_SEND -> OpenSharedText(intent.getStringExtra(Intent.EXTRA_TEXT), this).run()
        }
        // A stream is read first: its address, or an empty tab when it gives none, comes after.
        if (tabs.isEmpty() && stream == null) fresh()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // A code of 1 is the palette file picked from settings; all other results are ignored.
        if (requestCode != 1 || resultCode != RESULT_OK || uri == null) return
        // A palette of the reader's own: kept only when every colour reads.
        try {
            // The whole file is read as one string; a null stream throws at the !! and is caught
            // below.
            val text = contentResolver.openInputStream(uri)!!.use { it.reader().readText() }
            // Built only to check that the text reads as a palette; the object is thrown away, so
            // colors and the saved settings change only when it succeeds.
            Palette(JSONObject(text))
            colors = text
            applyLook()
        } catch (e: Exception) {
            notice("Those colours could not be read")
        }
    }

    /**
     * The user's colours win over the theme; the JSON is parsed again on every call.
     */
    fun palette(): Palette = colors?.let { Palette(JSONObject(it)) } ?: type.palette(readerTheme)

    fun metrics(): Metrics = Metrics(this, type, 1f, reader)

    private fun save() {
        // Every setting goes into one editor and apply writes them in the background; a null
        // colors removes the key, so the next getString gives its null default.
        prefs.edit()
            .putBoolean("dark", readerTheme.dark).putBoolean("high", readerTheme.high)
            .putString("paper", readerTheme.paper).putString("darkPaper", readerTheme.darkPaper)
            .putString("face", reader.face).putFloat("size", reader.size).putFloat("measure", reader.measure)
            .putFloat("leading", reader.leading).putBoolean("justify", reader.justify).putFloat("paragraphs", reader.paragraphs)
            .putBoolean("taps", turning.taps).putBoolean("swipes", turning.swipes)
            .putBoolean("keys", turning.keys).putBoolean("leftHand", turning.leftHand)
            .putBoolean("images", images).putBoolean("notesUnder", notesUnder).putBoolean("slides", slides)
            .putBoolean("fullScreen", fullScreen).putBoolean("keep", keep)
            .putBoolean("ownAgent", ownAgent).putString("agent", agent).putString("colors", colors)
            .apply()
    }

    /** Saves the settings and shows everything in the palette, type and switches they give. */
    private fun applyLook() {
        // Saving comes first, so a setting survives even if showing it fails.
        save()
        // The palette is kept in a field that menus, the shelf and the pictures read later.
        palette = palette()
        main.palette = palette
        main.metrics = metrics()
        root.setBackgroundColor(palette.paper)
        bar.setBackgroundColor(palette.panel)
        heading.setTextColor(palette.ink)
        strip.palette = palette
        shelf.palette = palette
        notice.setBackgroundColor(palette.ink)
        notice.setTextColor(palette.paper)
        finder.setBackgroundColor(palette.panel)
        field.setTextColor(palette.ink)
        count.setTextColor(palette.dim)
        settings.dark = readerTheme.dark
        settings.images = images
        settings.theme = readerTheme
        // An open settings page is refilled so its switches match the new values.
        if (settings.visibility == View.VISIBLE) settings.fill(this)
        // Showing the current tab again gives the page its new look; display keeps the place when
        // the page is the same object.
        currentTab()?.let { show(it) }
    }

    fun currentTab(): Tab? = tabs.getOrNull(current)

    /** Shows the tab's page with its notes as they are now, or loads it. */
    fun show(tab: Tab) {
        // No page yet: a tab with an address is loaded, a tab without one shows an empty page.
        val loaded = tab.shown
        if (loaded == null) {
            if (tab.address.isNotEmpty()) load(tab) else display(tab, emptyList())
            return
        }
        // Notes are looked up off the UI thread, and the result is dropped if another tab became
        // current meanwhile.
        App.session.execute {
            val notes = notesOf(loaded.address)
            runOnUiThread { if (tab === currentTab()) display(tab, notes) }
        }
    }

    private fun notesOf(address: String): List<NoteSpot> {
        // The reply always parses; a missing id, from, to, quote or pictures key throws, while
        // text may be absent.
        val all = JSONObject(Core.ask("notes", address, """{"notes":[]}""")).getJSONArray("notes")
        return map(all) {
            val note = it as JSONObject
            NoteSpot(note.getLong("id"), note.getInt("from"), note.getInt("to"), note.getString("quote"),
                note.optString("text"), map(note.getJSONArray("pictures")) { path -> path as String })
        }
    }

    private fun display(tab: Tab, notes: List<NoteSpot>) {
        val loaded = tab.shown
        // A tab with nothing loaded shows an empty page with no runs, links, anchors, contents or
        // blocks.
        val page = loaded?.page ?: Page("", emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
        showing = loaded?.address
        heading.text = tab.title.ifEmpty { "New tab" }
        // The same page shown again, in a new look or with other notes, keeps its place.
        val again = main.page === page
        val place = main.position()
        main.show(page, loaded?.address ?: "", notes)
        // Another page, or the same anew, drops its hits: find closes with them.
        if (finder.visibility == View.VISIBLE) closeFind()
        strip.invalidate()
        if (loaded == null) return
        // The same page keeps its place; otherwise the named anchor's offset, and when the anchor
        // is missing or not on the page, the continue offset from the reply.
        val at = if (again) place else loaded.anchor?.let { page.anchor(it) } ?: loaded.continueAt
        // Posted, so it runs after the current pass on the UI thread, once the new page is in the
        // view.
        if (at != null) main.post(Deferred(main, at, 5))
        // The undo of a closed tab keeps the notice until it ends.
        if (!again && closed == null) loaded.next?.let { next ->
            notice("Next: ${next.title}")
            notice.setOnClickListener(MenuClick(this, next, 2))
        }
    }

    private fun load(tab: Tab) {
        heading.text = "Loading\u2026"
        val asked = tab.address
        // The own agent line is sent only when the switch is on; otherwise an empty string.
        val argument = JSONObject().put("address", asked).put("agent", if (ownAgent) agent else "").put("keep", keep).toString()
        App.session.execute {
            // The reply's address may differ from the one asked for, and notes are looked up under
            // the reply's address.
            val loaded = of(JSONObject(Core.ask("load", argument, LOAD_FALLBACK)), asked)
            val notes = notesOf(loaded.address)
            runOnUiThread {
                // The tab keeps its page and title even when it is no longer current, so choosing
                // it later shows the page without another load.
                tab.shown = loaded
                tab.title = loaded.title
                if (tab === currentTab()) display(tab, notes)
            }
        }
    }

    /** Opens an address in the current tab. */
    fun go(address: String) {
        // With no tab at all, one is made and added, and it is loaded in place.
        val tab = currentTab() ?: Tab(address).also { tabs.add(it) }
        tab.address = address
        // Clearing shown makes any later show load the address again.
        tab.shown = null
        tab.title = ""
        load(tab)
    }

    /** Follows an address from the page: "#name" settles on its anchor, others open, relative ones against the page. */
    fun follow(address: String, newTab: Boolean) {
        val base = currentTab()?.shown?.address ?: ""
        // A fragment settles in the current page only when no new tab is wanted; in a new tab it
        // is resolved like any other address.
        if (address.startsWith("#") && !newTab) {
            main.page?.anchor(address.substring(1))?.let { main.settle(it, 0f) }
            return
        }
        // Relative addresses are resolved with java.net.URI, so against a base ending in /x/y the
        // address z becomes /x/z; a base that does not parse leaves the address as given.
        val target = if (base.isEmpty()) address else try {
            java.net.URI(base).resolve(address).toString()
        } catch (e: Exception) {
            address
        }
        // The new tab is made current before go, so go loads into it.
        if (newTab) {
            tabs.add(Tab(target))
            current = tabs.size - 1
        }
        go(target)
    }

    fun fresh() {
        // The new tab goes to the end of the list and becomes current.
        tabs.add(Tab(""))
        choose(tabs.size - 1)
    }

    fun choose(which: Int) {
        current = which
        // Choosing from the tab list closes it.
        tabList.visibility = View.GONE
        currentTab()?.let { show(it) }
    }

    fun close(which: Int) {
        // Only the last closed tab can come back; each close replaces the one before.
        val removed = tabs.removeAt(which)
        closed = Pair(removed, which)
        // The list is never left empty: closing the last tab opens a blank one.
        if (tabs.isEmpty()) tabs.add(Tab(""))
        // With tabs A, B, C and current 2, closing 1 moves current to 1 so C stays shown; closing
        // the current tab at index 0 leaves 0, the next tab, while closing it at 1 gives 0, the
        // previous one.
        if (current >= which && current > 0) current--
        currentTab()?.let { show(it) }
        // An open tab list is redrawn so the closed tab leaves it.
        if (tabList.visibility == View.VISIBLE) showTabs()
        notice("Tab closed \u00b7 Undo")
        // Set after notice, which clears any listener it finds.
        notice.setOnClickListener {
            closed?.let { (tab, at) ->
                tabs.add(minOf(at, tabs.size), tab)
                closed = null
                hideNotice.run()
                choose(minOf(at, tabs.size - 1))
            }
        }
        main.postDelayed(Deferred(this, removed, 4), 5000)
    }

    fun showTabs() {
        // Each row names the tab by its title, else its address, else "New tab".
        tabList.show(tabs.map { Pair(it.title.ifEmpty { if (it.address.isEmpty()) "New tab" else it.address }, it.address) }, current, palette)
    }

    fun notice(text: String) {
        // Each notice replaces the last, drops its click action and restarts the four-second hide;
        // a caller that wants a click sets it afterwards.
        notice.text = text
        notice.visibility = View.VISIBLE
        notice.setOnClickListener(null)
        notice.removeCallbacks(hideNotice)
        notice.postDelayed(hideNotice, 4000)
    }

    private fun mainMenu() {
        val menu = Menu(this, fonts, palette)
        menu.item("Share", Callback(currentTab(), currentTab()?.shown, this, 2))
        menu.item("Find") { openFind() }
        menu.item("New tab") { fresh() }
        menu.item("Share notes") { shareNotes() }
        menu.item("Settings") {
            settings.fill(this)
            settings.visibility = View.VISIBLE
        }
        // The menu opens where the last touch came down.
        menu.showAt(root, touched.first, touched.second)
    }

    private fun openFind() {
        finder.visibility = View.VISIBLE
        // Two children are only the field and the count, so the Previous, Next and Close buttons
        // are added on the first opening only.
        if (finder.childCount == 2) {
            finder.addView(word("Previous") { main.step(false) })
            finder.addView(word("Next") { main.step(true) })
            finder.addView(word("Close") { closeFind() })
        }
        field.requestFocus()
        main.post(Deferred(this, field, 7))
    }

    /** A button that is a word in the link colour. */
    private fun word(text: String, action: () -> Unit): TextView = label(this, text, fonts, palette().link, 14f, true).apply {
        setPadding(dp(context, 10f), dp(context, 12f), dp(context, 10f), dp(context, 12f))
        setOnClickListener { action() }
    }

    private fun closeFind() {
        // Emptying the field fires the watcher, which searches for nothing and blanks the count.
        field.setText("")
        main.clearFound()
        finder.visibility = View.GONE
        // Gives back the bottom padding that the find bar's layout listener had widened.
        main.setPadding(0, main.paddingTop, 0, dp(this, 24f))
    }

    fun shareNotes() {
        App.session.execute {
            // The export is asked for off the UI thread and the reply is handed back to it.
            val response = JSONObject(Core.ask("notes.export", "", FALLBACK))
            runOnUiThread(Deferred(response, this, 3))
        }
    }

    fun noteMenu(id: Long, x: Int, y: Int) {
        // An id with no note on the page opens no menu.
        val note = main.notes.firstOrNull { it.id == id } ?: return
        val menu = Menu(this, fonts, palette)
        menu.caption(note.quote)
        menu.item("Remove note") {
            Core.ask("note.remove", JSONObject().put("id", id).toString(), FALLBACK)
            // Showing the tab again looks the notes up anew, so the removed note leaves the page.
            currentTab()?.let { show(it) }
        }
        menu.item("Share notes") { shareNotes() }
        menu.showAt(root, x, y)
    }

    /** The page's headings as marks: their level, text and offset. */
    fun headings(page: Page): List<Mark> = page.runs.mapNotNull { run ->
        run.styles.firstOrNull { it.matches(Regex("h[1-6]")) }?.let {
            Mark(it[1].digitToInt(), page.text.substring(run.start, run.end).trim(), run.start, true)
        }
    }

    /** The chapters that the page's contents name, in the text's order. */
    fun chapters(page: Page): List<Mark> = page.contents.mapNotNull { entry ->
        page.anchor(entry.address.substringAfter('#'))?.let { at ->
            Mark(headings(page).firstOrNull { it.at == at }?.level ?: 1, entry.title, at, true)
        }
    }.sortedBy { it.at }

    /**
     * Without a page the shelf does not open.
     */
    private fun openShelf() {
        val page = main.page ?: return
        val rows = ArrayList<ShelfRow>()
        val chapters = chapters(page)
        if (chapters.isNotEmpty()) rows.add(ShelfRow.Header("Chapters"))
        for (chapter in chapters) {
            // The percent is the chapter's offset in the text: offset 250 of 1000 characters gives
            // "25%"; Long keeps the product from overflowing and maxOf(1, …) keeps an empty text
            // from dividing by zero.
            rows.add(ShelfRow.Jump(chapter.title, chapter.level, chapter.at, true, "${chapter.at * 100L / maxOf(1, page.text.length)}%", false))
        }
        if (main.notes.isNotEmpty()) rows.add(ShelfRow.Header("Notes"))
        for (note in main.notes) rows.add(ShelfRow.Note(note))
        val external = currentTab()?.shown?.external ?: ""
        if (external.isNotEmpty()) {
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(external))
            // This app's own activities are left out, so only other apps are offered.
            val spots = packageManager.queryIntentActivities(view, 0).filter { it.activityInfo.packageName != packageName }
            if (spots.isNotEmpty()) rows.add(ShelfRow.Header("Open in"))
            for (resolve in spots) rows.add(ShelfRow.Open(SystemSpot(view, resolve), resolve.loadLabel(packageManager).toString(), false))
        }
        shelf.palette = palette
        shelf.panel.setBackgroundColor(palette.paper)
        shelf.scrim.setBackgroundColor(0x66000000)
        shelf.title.setTextColor(palette.ink)
        shelf.rows = rows
        shelf.split = -1
        shelf.count()
        shelf.visibility = View.VISIBLE
        placeShelf()
    }

    // Marks where the reader is: the chapter being read, how much of each is read, and its inner marks.
    private fun placeShelf() {
        val page = main.page ?: return
        val chapters = chapters(page)
        val position = main.position()
        // here is -1 while the reader is before the first chapter.
        val here = chapters.indexOfLast { it.at <= position }
        // Each chapter's share runs from its offset to the next chapter's or the end of the text:
        // a chapter at 100 with the next at 300 and the position at 150 gives 0.25, clamped to
        // 0..1.
        shelf.shares = FloatArray(chapters.size) { i ->
            val end = chapters.getOrNull(i + 1)?.at ?: page.text.length
            ((position - chapters[i].at).toFloat() / maxOf(1, end - chapters[i].at)).coerceIn(0f, 1f)
        }
        val end = chapters.getOrNull(here + 1)?.at ?: page.text.length
        // Inner marks are the headings strictly inside the current chapter that are not chapters
        // themselves.
        val inner = if (here < 0) emptyList() else headings(page)
            .filter { it.at > chapters[here].at && it.at < end && chapters.none { c -> c.at == it.at } }
            .map { ShelfRow.Jump(it.title, it.level, it.at, false, null, true) }
        shelf.split(here, inner)
        // The row index of the current chapter, or -1 when there is none.
        shelf.here = shelf.rows.indexOfFirst { it is ShelfRow.Jump && !it.inner && it.at == chapters.getOrNull(here)?.at }
        (shelf.list.adapter as BaseAdapter).notifyDataSetChanged()
    }

    /** The page moved: the strip and an open shelf follow. */
    fun scrolled() {
        strip.invalidate()
        // The shelf follows only while it is open.
        if (shelf.open) placeShelf()
    }

    /** The bar stays put when "bar slides away" is off. */
    fun barPinned(): Boolean = !slides

    fun moveBar(to: Float) {
        // Animates from where the bar is now to the target over 200 ms.
        ValueAnimator.ofFloat(hidden, to).apply {
            duration = 200
            addUpdateListener(AnimationStep(this@MainActivity, 1))
            start()
        }
    }

    fun placeBar(offset: Float) {
        // An offset of 0 shows the whole bar; with a 54dp bar, an offset of 20dp leaves 34dp
        // covering the page, and a larger offset than the bar's height covers none.
        hidden = offset
        bar.translationY = -offset
        main.covered = (bar.height - offset).toInt().coerceAtLeast(0)
    }

    /** Full screen hides the system bars, unless the bar is called or touch exploration is on. */
    fun fitSystemBars() {
        // Without a controller the system bars are left as they are.
        val controller = window.insetsController ?: return
        if (fullScreen && !called && !assisted) {
            controller.hide(WindowInsets.Type.systemBars())
        } else {
            controller.show(WindowInsets.Type.systemBars())
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the down of a gesture is recorded, and the event always goes on to the views.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) touched = Pair(ev.rawX.toInt(), ev.rawY.toInt())
        return super.dispatchTouchEvent(ev)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Volume down turns forward and volume up turns back; other keys, or volume keys while key
        // turning is off, go on as usual.
        val forward = when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> true
            KeyEvent.KEYCODE_VOLUME_UP -> false
            else -> null
        }
        if (forward == null || !turning.keys) return super.dispatchKeyEvent(event)
        if (event.action == KeyEvent.ACTION_DOWN) ZoneAction(if (forward) 1 else 0, main).run()
        // The release is consumed too, so a press that turns the page does not also change the
        // volume.
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back closes the first open panel in this order; the find bar closes through closeFind so
        // its hits and padding go with it.
        val over = listOf<View>(settings, shelf, tabList, finder).firstOrNull { it.visibility == View.VISIBLE }
        if (over == finder) closeFind() else if (over != null) over.visibility = View.GONE else super.onBackPressed()
    }

    fun openOutside(address: String) {
        // Another app's VIEW, never this one.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(address))
        // The chooser leaves this activity out, so the address opens in another app.
        val chooser = Intent.createChooser(view, null)
            .putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, arrayOf(ComponentName(this, MainActivity::class.java)))
        try {
            startActivity(chooser)
        } catch (e: ActivityNotFoundException) {
            notice("No app opens this")
        }
    }

    fun shareAddress(address: String, title: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, address).putExtra(Intent.EXTRA_SUBJECT, title)
        try {
            startActivity(Intent.createChooser(send, title))
        } catch (e: ActivityNotFoundException) {
            notice("No app takes text")
        }
    }

    fun launch(intent: Intent, resolve: ResolveInfo) {
        try {
            // Launches a copy of the intent aimed at the one activity the row was resolved to.
            startActivity(Intent(intent).setClassName(resolve.activityInfo.packageName, resolve.activityInfo.name))
        } catch (e: ActivityNotFoundException) {
            notice("That app is gone")
        }
    }

    /**
     * Any Throwable from rendering gives null, which the callers report as a notice.
     */
    private fun picture(source: String): ByteArray? = try {
        Core.image(source, main.address, 0, palette.paper, palette.ink, main.metrics.text, true)
    } catch (e: Throwable) {
        null
    }

    /** Saves a picture of the page to the device's pictures. */
    fun saveImage(source: String) {
        App.work.execute {
            val bytes = picture(source)
            // A picture that could not be made is not saved; && skips the MediaStore write
            // entirely.
            val saved = bytes != null && try {
                val values = ContentValues().apply {
                    // The time in milliseconds keeps each saved name apart.
                    put(MediaStore.Images.Media.DISPLAY_NAME, "brevier-${System.currentTimeMillis()}.png")
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                }
                // A failed insert throws at the !! and counts as not saved.
                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
                contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
                true
            } catch (e: Exception) {
                false
            }
            // The result is reported back on the UI thread.
            runOnUiThread { notice(if (saved) "Picture saved" else "The picture could not be saved") }
        }
    }

    /** Shares a picture of the page as a file. */
    fun shareImage(source: String) {
        App.work.execute {
            val bytes = picture(source)
            runOnUiThread {
                if (bytes == null) {
                    notice("The picture could not be loaded")
                    return@runOnUiThread
                }
                // Written on the UI thread under one fixed name, so each share overwrites the last
                // picture.
                val file = File(File(filesDir, "shared"), "picture.png").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
                // The URI carries only the file name under this package's shared authority.
                val uri = uri(this, file)
                val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The read grant is carried on both the flag and the clip data, so the app picked
                // from the chooser can open the file.
                send.clipData = ClipData.newRawUri(null, uri)
                try {
                    startActivity(Intent.createChooser(send, null))
                } catch (e: ActivityNotFoundException) {
                    notice("No app takes pictures")
                }
            }
        }
    }
}
