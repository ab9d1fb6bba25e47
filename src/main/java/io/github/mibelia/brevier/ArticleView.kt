package io.github.mibelia.brevier

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.graphics.text.LineBreaker
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.LineHeightSpan
import android.text.style.RelativeSizeSpan
import android.text.style.ReplacementSpan
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import kotlin.math.abs

/**
 * The page on screen: a column of prose, pictures, tables and note cards, appended a batch a
 * frame. Taps follow links or turn pages by their zone; dragging slides the host's bar.
 */
class ArticleView(val host: MainActivity) : ScrollView(host) {
    lateinit var palette: Palette
    lateinit var fonts: Fonts
    lateinit var metrics: Metrics
    /** Bumped for each page shown; pictures that arrive for an older page are dropped. */
    var generation = 0
    /** Pieces of prose, blocks and card slots still to be appended. */
    val pending = ArrayList<Any>()
    /** True only while the reader drags; programmatic scrolls clear it so they don't move the bar. */
    var dragging = false
    /** Pixels of the page under the bar. */
    var covered = 0
    val tables = ArrayList<TableFrame>()
    val proses = ArrayList<ProseView>()
    val column = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
    var page: Page? = null
    var address = ""
    var notes: List<NoteSpot> = emptyList()
    var hits: List<Hit> = emptyList()
    var hit = -1
    private val gestures = GestureDetector(host, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            tap(e.x, e.y)
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // Only a clearly sideways swipe turns, and only with swipes on.
            if (!host.turning.swipes || abs(velocityX) < 2 * abs(velocityY)) return false
            ZoneAction(if (velocityX < 0) 1 else 0, this@ArticleView).run()
            return true
        }
    })

    init {
        clipToPadding = false
        addView(column)
    }

    fun show(page: Page, address: String, notes: List<NoteSpot>) {
        generation++
        this.page = page
        this.address = address
        this.notes = notes
        pending.clear()
        column.removeAllViews()
        tables.clear()
        proses.clear()
        hits = emptyList()
        setBackgroundColor(palette.paper)
        column.layoutParams = LayoutParams(columnWidth(), LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL)
        val cut = ProseCutter(true, page, page.text)
        val placed = notes.filter { it.placed }.sortedWith(RenderPiecesComparator(1))
        var from = 0
        // Blocks cut the text; inline pictures stay inside their prose.
        val blocks = page.blocks.filter { !(it is Block.Image && it.inline) }.sortedWith(RenderPiecesComparator(0))
        for (block in blocks + null) {
            val to = block?.at ?: page.text.length
            for (piece in cut(from, to)) {
                pending.add(piece)
                // Cards follow the piece where their notes end.
                val ending = placed.filter { it.to > piece.start && it.to <= piece.end }
                if (host.notesUnder && ending.isNotEmpty()) pending.add(CardSlot(piece.end, ending))
            }
            block?.let { pending.add(it) }
            from = maxOf(from, to)
        }
        scrollTo(0, 0)
        append()
        postOnAnimation(AppendBatch(generation, this))
    }

    /** Appends one batch of what is pending: a few pieces or blocks. */
    fun append() {
        repeat(6) {
            when (val item = pending.removeFirstOrNull() ?: return) {
                is Piece -> ProseView(this, item).also { proses.add(it); column.addView(it) }
                is CardSlot -> for (note in item.notes) column.addView(NoteCard(this, context, item.at, note))
                is Block.Image -> column.addView(ImageFrame(this, context, item).apply { if (host.images) load() else idle(null) })
                is Block.Table -> column.addView(TableFrame(this, item).also { tables.add(it) })
            }
        }
    }

    fun visibleTop(): Int = scrollY + covered - paddingTop

    fun visibleHeight(): Int = height - covered

    /** The text column: the view's width less its margins, at most the measure. */
    fun columnWidth(): Int =
        minOf((if (width > 0) width else resources.displayMetrics.widthPixels) - 2 * dp(context, 16f), metrics.measure.toInt())

    fun look(natural: Boolean) = Look(columnWidth(), palette.paper, palette.ink, metrics.text, natural)

    fun fetch(source: String, look: Look, completion: (Decoded) -> Unit) {
        App.pictures.execute(FetchPicture(generation, this, source, address, look, completion))
    }

    /** The text offset at the visible top. */
    fun position(): Int {
        val top = visibleTop()
        val prose = proses.lastOrNull { it.top <= top } ?: return 0
        val layout = prose.layout ?: return prose.piece.start
        return prose.piece.start + layout.getLineStart(layout.getLineForVertical(top - prose.top - prose.totalPaddingTop))
    }

    /** Brings text offset [at] to the visible top, or [share] of the visible height below it. */
    fun settle(at: Int, share: Float) {
        while (pending.isNotEmpty()) append()
        val prose = proses.firstOrNull { at < it.piece.end } ?: proses.lastOrNull() ?: return
        val layout = prose.layout
        if (layout == null || column.isLayoutRequested) {
            // Not laid out yet: settle once the column is.
            column.addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                    v.removeOnLayoutChangeListener(this)
                    settle(at, share)
                }
            })
            return
        }
        val line = layout.getLineForOffset((at - prose.piece.start).coerceIn(0, prose.text.length))
        val y = column.top + prose.top + prose.totalPaddingTop + layout.getLineTop(line)
        val dragging = this.dragging
        this.dragging = false
        scrollTo(0, maxOf(0, y - covered - (share * visibleHeight()).toInt()))
        this.dragging = dragging
    }

    /** Turns by a screen less a line, animated. */
    fun turn(forward: Boolean) {
        val step = visibleHeight() - (metrics.text * metrics.reader.leading).toInt()
        val end = maxOf(0, column.height + paddingTop + paddingBottom - height)
        val to = (scrollY + if (forward) step else -step).coerceIn(0, end)
        ValueAnimator.ofInt(scrollY, to).apply {
            duration = 200
            addUpdateListener(AnimationStep(this@ArticleView, 0))
            start()
        }
    }

    // A link under the finger is followed; elsewhere the tap zones decide.
    private fun tap(x: Float, y: Float) {
        val top = y.toInt() + scrollY - column.top
        val prose = proses.firstOrNull { top >= it.top && top < it.bottom }
        val layout = prose?.layout
        if (prose != null && layout != null) {
            val line = layout.getLineForVertical(top - prose.top - prose.totalPaddingTop)
            val offset = layout.getOffsetForHorizontal(line, x - column.left - prose.totalPaddingLeft)
            val spanned = prose.text as Spanned
            spanned.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull { spanned.getSpanEnd(it) > offset }?.let {
                it.onClick(prose)
                return
            }
        }
        val zone = tapZones(width.toFloat(), height.toFloat(), dp(context, 8f).toFloat(), host.turning.leftHand)
            .firstOrNull { it.second.contains(x, y) }?.first ?: return
        if (zone == TapZone.MIDDLE) {
            ZoneAction(2, this).run()
        } else if (host.turning.taps) {
            ZoneAction(zone.ordinal, this).run()
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        gestures.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> dragging = true
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return super.onTouchEvent(ev)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // While the reader drags, the bar slides away going down and comes back going up.
        if (dragging && !host.barPinned() && !host.called) {
            host.placeBar((host.hidden + t - oldt).coerceIn(0f, host.bar.height.toFloat()))
        }
        host.scrolled()
    }

    /** Marks every place the words stand, in page order, and gives how many there are. */
    fun find(words: String): Int {
        clearFound()
        val page = page ?: return 0
        if (words.isEmpty()) return 0
        while (pending.isNotEmpty()) append()
        val found = ArrayList<Hit>()
        for (at in places(page.text, words)) found.add(Hit.Text(at, at, at + words.length))
        for (block in page.blocks) {
            if (block is Block.Image && block.inline && block.find.contains(words, true)) found.add(Hit.Text(block.at, block.at, block.at + 1))
        }
        for (frame in tables) frame.cells.forEachIndexed { n, cell ->
            for (at in places((cell as TextView).text.toString(), words)) found.add(Hit.Cell(frame.block, n, at, at + words.length))
        }
        hits = found.sortedWith(RenderPiecesComparator(2))
        markHits()
        return hits.size
    }

    private fun places(text: String, words: String): List<Int> =
        generateSequence(text.indexOf(words, 0, true)) { text.indexOf(words, it + words.length, true).takeIf { at -> at >= 0 } }
            .takeWhile { it >= 0 }.toList()

    /** Moves to the next or previous hit and brings it into view. */
    fun step(forward: Boolean) {
        if (hits.isEmpty()) return
        hit = if (hit < 0 && !forward) hits.size - 1 else (hit + if (forward) 1 else hits.size - 1) % hits.size
        markHits()
        when (val at = hits[hit]) {
            is Hit.Cell -> post(Deferred(this, at, 0))
            else -> settle(at.from, 0.3f)
        }
    }

    private fun markHits() {
        proses.forEach { it.clearMarks() }
        tables.forEach { frame -> frame.cells.forEach { (it as Washed).clearMarks() } }
        hits.forEachIndexed { n, at ->
            val wash = if (n == hit) palette.link else palette.chosen
            val ink = if (n == hit) palette.paper else palette.ink
            if (at is Hit.Cell) {
                (tables.first { it.block === at.table }.cells[at.cell] as Washed).mark(at.from, at.to, wash, ink)
            } else {
                val prose = proses.firstOrNull { at.from < it.piece.end } ?: return@forEachIndexed
                prose.mark(at.from - prose.piece.start, minOf(at.to - prose.piece.start, prose.text.length), wash, ink)
            }
        }
    }

    fun clearFound() {
        hits = emptyList()
        hit = -1
        markHits()
    }

    /** The spans a run's style gives, in prose and in table cells; a link follows the link that lies in its run. */
    fun spans(style: String, run: Run, links: List<Pair<Int, String>>): List<Any> {
        val m = metrics
        val p = palette
        val indent = (m.text * 1.5f).toInt()
        val name = style.replace(WIDE, "")
        val level = name.last().digitToIntOrNull() ?: 0
        return when {
            name.matches(Regex("h[1-6]")) -> listOf(fonts.pick(false, 700, false, m.reader.face), RelativeSizeSpan(1.6f - 0.1f * level))
            name == "em" -> listOf(fonts.pick(false, 400, true, m.reader.face))
            name == "strong" -> listOf(fonts.pick(false, 700, false, m.reader.face))
            name == "code" || name == "codeblock" -> listOf(fonts.pick(true, 400, false, m.reader.face))
            name == "dim" -> listOf(ForegroundColorSpan(p.dim))
            name == "kw" -> listOf(ForegroundColorSpan(p.keyword))
            name == "lit" -> listOf(ForegroundColorSpan(p.literal))
            name == "num" -> listOf(ForegroundColorSpan(p.number))
            name == "com" -> listOf(ForegroundColorSpan(p.comment))
            name == "link" -> links.firstOrNull { it.first >= run.start && it.first < run.end }?.let { link ->
                listOf(object : ClickableSpan() {
                    override fun onClick(widget: View) = Deferred(this@ArticleView, Link(link.second), 1).run()
                })
            } ?: emptyList()
            // Lists hang their later lines by the marker's width.
            name.startsWith("list") || name.startsWith("quote") || name.startsWith("inset") ->
                listOf(LeadingMarginSpan.Standard(indent * level, indent * level + (width(style) * m.text * 0.6f).toInt()))
            else -> emptyList()
        }
    }

    /** One piece of prose with its runs as spans, its notes washed and its formulas inline. */
    class ProseView(val article: ArticleView, val piece: Piece) : Washed(article.context) {
        init {
            val page = article.page!!
            val m = article.metrics
            val p = article.palette
            val text = SpannableString(page.text.substring(piece.start, piece.end).trimEnd('\n'))
            fun put(span: Any, from: Int, to: Int) {
                val a = (from - piece.start).coerceIn(0, text.length)
                val b = (to - piece.start).coerceIn(0, text.length)
                if (a < b) text.setSpan(span, a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (piece.body) {
                // Each paragraph is indented, or followed by the paragraph gap.
                var start = 0
                for (line in text.split('\n')) {
                    val end = start + line.length
                    if (line.isNotBlank() && m.indent > 0) put(LeadingMarginSpan.Standard(m.indent.toInt(), 0), piece.start + start, piece.start + end)
                    if (line.isNotBlank() && m.gap >= 1f) put(Gap(m.gap.toInt()), piece.start + start, piece.start + minOf(end + 1, text.length))
                    start = end + 1
                }
            }
            for (run in page.runs) {
                if (run.end <= piece.start || run.start >= piece.end) continue
                for (style in run.styles.sortedWith(RenderPiecesComparator(3))) {
                    for (span in article.spans(style, run, page.links)) put(span, run.start, run.end)
                }
            }
            for (note in article.notes) if (note.placed) put(Wash(p.note, p.noteRule), note.from, note.to)
            for (block in page.blocks) {
                if (block !is Block.Image || !block.inline || block.at < piece.start || block.at >= piece.end) continue
                val span = FormulaSpan(article, block, block.alt.ifEmpty { block.find }, p.ink)
                put(span, block.at, block.at + 1)
                span.busy = true
                article.fetch(block.source, article.look(true), Callback(span, article, this, 0))
            }
            setText(text, BufferType.SPANNABLE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, m.text)
            typeface = article.fonts.pick(false, 400, false, m.reader.face).typeface
            setTextColor(p.ink)
            setLinkTextColor(p.link)
            setLineSpacing(m.extra, 1f)
            if (piece.body && m.reader.justify) justificationMode = LineBreaker.JUSTIFICATION_MODE_INTER_WORD
        }
    }

    /** Adds the paragraph gap under the last line of each paragraph it covers. */
    class Gap(private val gap: Int) : LineHeightSpan {
        override fun chooseHeight(text: CharSequence, start: Int, end: Int, spanstartv: Int, lineHeight: Int, fm: Paint.FontMetricsInt) {
            if (end == (text as Spanned).getSpanEnd(this)) {
                fm.descent += gap
                fm.bottom += gap
            }
        }
    }

    /** A table: its cells in rows, scrolling sideways when wide. */
    class TableFrame(article: ArticleView, val block: Block.Table) : HorizontalScrollView(article.context) {
        val cells = ArrayList<View>()

        init {
            val grid = TableLayout(context)
            val pad = (6f * article.metrics.unit).toInt()
            for (row in block.rows as List<Row>) {
                val line = TableRow(context)
                for ((column, cell) in (row.cells as List<Cell>).withIndex()) {
                    val text = SpannableString(cell.text)
                    for (run in cell.runs as List<Run>) {
                        val from = run.start.coerceIn(0, text.length)
                        val to = run.end.coerceIn(from, text.length)
                        for (style in run.styles.sortedWith(RenderPiecesComparator(3))) {
                            for (span in article.spans(style, run, cell.links as List<Pair<Int, String>>)) text.setSpan(span, from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                    line.addView(Washed(context).apply {
                        setText(text, TextView.BufferType.SPANNABLE)
                        gravity = if (block.align.getOrNull(column) == "right") Gravity.END else Gravity.START
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, article.metrics.text * 0.9f)
                        setTextColor(article.palette.ink)
                        setLinkTextColor(article.palette.link)
                        // The table scrolls sideways and keeps the touch, so a cell's links take it themselves.
                        if (cell.links.isNotEmpty()) movementMethod = LinkMovementMethod.getInstance()
                        typeface = article.fonts.pick(false, if (row.header) 700 else 400, false, article.metrics.reader.face).typeface
                        setPadding(pad, pad, pad, pad)
                        background = GradientDrawable().apply { setStroke(1, article.palette.rule) }
                        cells.add(this)
                    })
                }
                grid.addView(line)
            }
            addView(grid)
            setPadding(0, pad, 0, pad)
        }
    }

    /*
     * Holds a list of note spots together with an integer `at`.
     */
    class CardSlot(val at: Int, val notes: List<NoteSpot>)

    /*
     * Carries a decoded bitmap, or null with a trouble text, plus a depth.
     */
    class Decoded(val bitmap: Bitmap?, val trouble: String?, val depth: Int)

    /*
     * Draws an image block inline within text as a replacement span. Until `bitmap` is set, the span
     * measures and draws the fallback string in its own ink. Once it is set, getSize widens the line's
     * font metrics so the bitmap hangs `depth` pixels below the baseline, and draw places it there.
     * Both paths record the drawn area in `box`, which draw then reuses to paint the highlight
     * whenever `found` holds a colour. Sources with the formula data-URI prefix are drawn through a
     * filter that recolours them in the palette's ink.
     */
    class FormulaSpan(
        private val articleView: ArticleView,
        val block: Block.Image,
        private val fallback: String,
        private val ink: Int,
    ) : ReplacementSpan(), Findable {
        /**
         * Null means the fallback path in both draw and getSize.
         */
        var bitmap: Bitmap? = null
        /**
         * Pixels of the bitmap that lie below the baseline.
         */
        var depth = 0
        var busy = false
        /**
         * Highlight colour; zero means unmarked. Its own alpha is replaced when drawn.
         */
        var found = 0
        private val marker = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Reused across calls and reset on every draw before the mark uses it.
         */
        private val box = RectF()

        override fun draw(
            canvas: Canvas, text: CharSequence?, start: Int, end: Int,
            x: Float, top: Int, y: Int, bottom: Int, paint: Paint,
        ) {
            val bmp = bitmap
            if (bmp == null) {
                // Bitmap not ready yet: draw the fallback text in our own ink.
                val saved = paint.color
                paint.color = ink
                val drawY = y.toFloat()
                canvas.drawText(fallback, x, drawY, paint)
                paint.color = saved
                // The fallback's box runs from the font's ascent to its descent around the baseline.
                box.set(x, drawY + paint.ascent(), x + paint.measureText(fallback), drawY + paint.descent())
            } else {
                // The metrics allocate `depth` px below the baseline;
                // sit the whole image on that line, not on the host's.
                box.set(x, (y + depth - bmp.height).toFloat(), x + bmp.width, (y + depth).toFloat())
                val tinted = block.source.startsWith("data:image/svg+xml;formula=1;")
                // These formula bitmaps are re-inked in our own ink.
                canvas.drawBitmap(bmp, x, (y + depth - bmp.height).toFloat(), if (tinted) inkOnly else null)
            }
            // A found formula wears the mark: a dim tint plus an outline.
            if (found != 0) {
                marker.run {
                    style = Paint.Style.FILL
                    color = found
                    // This fixed alpha overrides whatever alpha `found` carried.
                    alpha = 0x66
                }
                canvas.drawRect(box, marker)
                val segment = 1.5f * articleView.resources.displayMetrics.density
                marker.style = Paint.Style.STROKE
                marker.strokeWidth = segment
                marker.alpha = 0xff
                // Outsetting by half the stroke puts the outline's inner edge on the fill's edge.
                box.inset(-segment / 2, -segment / 2)
                canvas.drawRect(box, marker)
            }
        }

        override fun getSize(
            paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?,
        ): Int {
            val bmp = bitmap
            // Without a bitmap, fm is left untouched and only the fallback's width counts.
            if (bmp == null) return paint.measureText(fallback).toInt()
            fm?.let {
                val ref = paint.fontMetricsInt
                // Example: a bitmap 40 px high with depth 8 gives ascent -32 and descent 8. The line
                // grows only where these exceed the font's own metrics.
                val ascent = depth - bmp.height
                it.ascent = minOf(ref.ascent, ascent)
                it.top = minOf(ref.top, ascent)
                it.descent = maxOf(ref.descent, depth)
                it.bottom = maxOf(ref.bottom, depth)
            }
            return bmp.width
        }

        // The re-ink filter: every pixel takes our ink's colour, and its
        // alpha grows as its brightness moves from the paper's to the ink's.
        private val inkOnly: Paint = Paint().apply {
            val palette = articleView.palette
            val paperSum = Color.red(palette.paper) + Color.green(palette.paper) + Color.blue(palette.paper)
            val inkColor = palette.ink
            val inkSum = Color.red(inkColor) + Color.green(inkColor) + Color.blue(inkColor)
            // Equal sums would divide by zero, so the spread falls back to 1.
            val spread = if (paperSum == inkSum) 1f else (paperSum - inkSum).toFloat()
            // Alpha = 255·(paperSum − sum)/spread, and the source alpha is ignored. With white paper
            // and black ink, k = −1/3: a black pixel gets 255 and a mid grey (sum 384) about 127.
            val k = -255f / spread
            colorFilter = ColorMatrixColorFilter(
                floatArrayOf(
                    0f, 0f, 0f, 0f, Color.red(inkColor).toFloat(),
                    0f, 0f, 0f, 0f, Color.green(inkColor).toFloat(),
                    0f, 0f, 0f, 0f, Color.blue(inkColor).toFloat(),
                    k, k, k, 0f, paperSum * 255f / spread,
                ),
            )
        }
    }

    /*
     * A frame holds one image block and moves through three states. load swaps in a loading caption
     * and asks articleView.fetch for the source at the current look. On reply it shows the bitmap or
     * falls back to idle with the trouble text, and idle's dashed box calls load again on tap. The
     * busy flag keeps a second fetch from starting while one is pending. Every result is applied
     * through hold, so a frame lying wholly above the visible top is compensated for the height it
     * gains.
     */
    /**
     * An image block: a caption while it loads, the picture once fetched,
     * or a dashed box that loads it again when tapped.
     */
    class ImageFrame(
        private val articleView: ArticleView,
        context: Context,
        val block: Block.Image,
    ) : LinearLayout(context) {
        /**
         * True from the start of load until its fetch callback runs.
         */
        var busy = false
        val article: ArticleView get() = articleView

        init {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }

        /**
         * Builds the dimmed, slightly smaller reader-font line shown while loading.
         */
        fun caption(line: String): TextView = TextView(context).apply {
            text = line
            setTextColor(articleView.palette.dim)
            typeface = articleView.fonts.pick(false, 400, false, articleView.metrics.reader.face).typeface
            setTextSize(TypedValue.COMPLEX_UNIT_PX, articleView.metrics.text * 0.85f)
            val unit = articleView.metrics.unit
            setPadding(0, (4f * unit).toInt(), 0, (6f * unit).toInt())
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }

        fun idle(trouble: String?) {
            removeAllViews()
            // Example: a 200-character alt becomes its first 159 characters, trimmed, plus an
            // ellipsis, so the label's alt never exceeds 160 characters.
            val label = if (block.alt.isEmpty()) {
                "image"
            } else {
                // Long alt texts are cut short with an ellipsis.
                val alt = if (block.alt.length > 160) block.alt.take(159).trimEnd() + "\u2026" else block.alt
                "image: $alt"
            }
            val view = TextView(context)
            // A trouble text, when given, goes on its own line above the label.
            view.text = if (trouble != null) "$trouble\n$label" else label
            view.gravity = Gravity.CENTER
            view.setTextColor(articleView.palette.dim)
            view.typeface = articleView.fonts.regular
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, articleView.metrics.text * 0.85f)
            val unit = articleView.metrics.unit
            val side = (14f * unit).toInt()
            val edge = (20f * unit).toInt()
            view.setPadding(side, edge, side, edge)
            view.background = GradientDrawable().apply {
                // Never thinner than one pixel, even when unit rounds down to zero.
                val strokeWidth = maxOf(1, (1f * articleView.metrics.unit).toInt())
                val dim = articleView.palette.dim
                // Dashes are 4 units long with 3-unit gaps.
                setStroke(strokeWidth, dim, 4f * unit, 3f * unit)
                cornerRadius = 6f * articleView.metrics.unit
            }
            view.setOnClickListener { load() }
            addView(
                view,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
        }

        fun load() {
            // Repeated taps while a fetch is pending are ignored.
            if (busy) return
            busy = true
            removeAllViews()
            addView(caption("loading the image\u2026"))
            articleView.fetch(block.source, articleView.look(false)) { decoded ->
                busy = false
                hold(Callback(decoded.bitmap, this, decoded, 1))
            }
        }

        // Runs a change that may resize this frame. When the frame lies above
        // the visible top, the height it gains is scrolled by afterwards, with
        // dragging switched off meanwhile.
        private fun hold(change: () -> Unit) {
            // Sampled before the change, since the change alters this frame's size.
            val above = bottom <= articleView.visibleTop()
            val before = height
            change()
            if (above) {
                // Fires on the next layout pass only, because it removes itself first.
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View, left: Int, top: Int, right: Int, bottom: Int,
                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
                    ) {
                        v.removeOnLayoutChangeListener(this)
                        // The previous dragging value is put back right after the scroll.
                        val dragging = articleView.dragging
                        articleView.dragging = false
                        // Here top and bottom are the listener's new bounds. Example: 48 px before and
                        // 300 px after gives scrollBy(0, 252).
                        articleView.scrollBy(0, bottom - top - before)
                        articleView.dragging = dragging
                    }
                })
            }
        }
    }

    /*
     * Rendering settings passed to fetch: width, paper, ink, font size, natural flag.
     */
    class Look(
        val width: Int,
        val paper: Int,
        val ink: Int,
        val fontSize: Float,
        val natural: Boolean,
    )

    /*
     * Builds its whole view tree in init. A thin rule in the note colour sits on the left, followed by
     * a vertical body holding the note's text, if any, and one image per picture. Each picture is
     * fetched asynchronously at the shelf's inner width. On arrival it is scaled to that width and
     * capped in height, and a failed fetch leaves only the padded empty slot. A touch listener records
     * the raw down position without consuming the event. The click listener that follows then opens
     * the host's note menu at that point.
     */
    /**
     * A note beside its text: a rule in the note colour and a rounded
     * shelf holding the note's text and pictures. A tap opens the note's menu.
     */
    class NoteCard(private val articleView: ArticleView, context: Context, val at: Int, val note: NoteSpot) :
        LinearLayout(context) {
        init {
            orientation = HORIZONTAL
            // The rule is 3 units wide but never under 2 px.
            addView(
                View(context).apply { setBackgroundColor(articleView.palette.noteRule) },
                LayoutParams(maxOf(2, (3f * articleView.metrics.unit).toInt()), ViewGroup.LayoutParams.MATCH_PARENT),
            )
            val body = LinearLayout(context).apply {
                orientation = VERTICAL
                val px = (10f * articleView.metrics.unit).toInt()
                setPadding(px, (6f * articleView.metrics.unit).toInt(), px, (8f * articleView.metrics.unit).toInt())
            }
            addView(body, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            background = GradientDrawable().apply {
                setColor(articleView.palette.shelf)
                val r = 6f * articleView.metrics.unit
                // Radii run top-left, top-right, bottom-right, bottom-left, so only the right-hand
                // corners are rounded.
                cornerRadii = floatArrayOf(0f, 0f, r, r, r, r, 0f, 0f)
            }
            // Clips the rule and children to the rounded background.
            clipToOutline = true
            if (note.text.isNotEmpty()) {
                body.addView(
                    TextView(context).apply {
                        text = note.text
                        setTextColor(articleView.palette.ink)
                        typeface = articleView.fonts.pick(false, 400, false, articleView.metrics.reader.face).typeface
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, articleView.metrics.text * 0.85f)
                        setLineSpacing(0f, 1.25f)
                    },
                )
            }
            // Pictures fit the shelf's inner width.
            val shelf = articleView.columnWidth() - maxOf(2, (3f * articleView.metrics.unit).toInt())
            // Subtracts the body's side padding, computed as in the body setup above, so both must
            // change together.
            val textWidth = shelf - 2 * (10f * articleView.metrics.unit).toInt()
            for (src in note.pictures) {
                val view = ImageView(context).apply {
                    adjustViewBounds = true
                    scaleType = ImageView.ScaleType.FIT_START
                    contentDescription = "Your picture"
                    setOnClickListener(FoldOrZoom(1, articleView, this@NoteCard, src))
                }
                body.addView(
                    FrameLayout(context).apply {
                        addView(view, FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        ))
                        // Uses the current paper but ink 0, the text size and natural off.
                        val look = articleView.look(false)
                        articleView.fetch(
                            src,
                            Look(textWidth, look.paper, 0, articleView.metrics.text, false),
                        ) { decoded ->
                            val bitmap = decoded.bitmap
                            if (bitmap != null) {
                                // Example: 300 px wide at unit 2 gives 600, capped by textWidth 500.
                                // The height of 200 then becomes 200·500/300 = 333. Long arithmetic
                                // prevents overflow, and maxOf(1) guards a zero width.
                                var shownWidth = minOf((bitmap.width * articleView.metrics.unit).toInt(), textWidth)
                                var shownHeight = (bitmap.height.toLong() * shownWidth / maxOf(1, bitmap.width)).toInt()
                                // A picture is never taller than eighteen text sizes.
                                val tallest = (articleView.metrics.text * 18f).toInt()
                                // With text 16, tallest is 288. 333 exceeds it, so the width becomes
                                // 500·288/333 = 432 and the height 288, keeping the aspect ratio.
                                if (shownHeight > tallest) {
                                    shownWidth = maxOf(1, (shownWidth.toLong() * tallest / shownHeight).toInt())
                                    shownHeight = tallest
                                }
                                view.setImageBitmap(bitmap)
                                view.layoutParams = FrameLayout.LayoutParams(shownWidth, shownHeight)
                            }
                        }
                        // Spaces each picture 6 units below whatever precedes it.
                        setPadding(0, (6f * articleView.metrics.unit).toInt(), 0, 0)
                    },
                )
            }
            // A note with no text is described as a picture.
            contentDescription = "Your note: ${note.text.ifEmpty { "a picture" }}"
            // Remember where the finger went down, so the menu opens there.
            var x = 0
            var y = 0
            setOnTouchListener { _, ev ->
                if (ev.action == MotionEvent.ACTION_DOWN) {
                    x = ev.rawX.toInt()
                    y = ev.rawY.toInt()
                }
                // Returning false lets the click still be delivered.
                false
            }
            // Uses the last recorded down position, which is zero until a touch arrives.
            setOnClickListener { articleView.host.noteMenu(note.id, x, y) }
        }
    }
}
