/*
 * A stand-in for Brevier's native core, written for this build. It does real work in plain
 * Kotlin: it loads pages from file: and http(s): addresses (pages already in the core's JSON form
 * pass through, any other text becomes paragraphs and "#" headings), keeps copies, reads and
 * edits notes in notes.json, exports them as Markdown, logs crashes, decodes data: URIs and reads
 * pictures, and draws a formula as its plain TeX text. It does not rebuild the real engine: no
 * HTML reading, no site, feed or listing detection, no TeX layout, no SVG; the width and natural
 * arguments of image() are not used.
 */
package io.github.mibelia.brevier

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

object Core {
    private lateinit var root: File
    private val held = AtomicInteger()
    private val notesLock = Any()
    private const val FORMULA = "data:image/svg+xml;formula=1;"

    fun init(context: Context, dir: String) {
        root = File(dir)
        File(root, "shared").mkdirs()
    }

    fun ask(name: String, argument: String, fallback: String): String =
        try {
            answer(name, argument).toString()
        } catch (e: Throwable) {
            fallback
        }

    fun image(source: String, identity: String, width: Int, paper: Int, ink: Int, fontSize: Float, natural: Boolean): ByteArray? =
        when {
            source.startsWith(FORMULA) -> formula(bareFormula(source.substring(FORMULA.length)), paper, ink, fontSize)
            source.startsWith("data:") -> data(source)
            source.startsWith("/") -> File(source).readBytes()
            identity.isNotEmpty() -> read(URL(URL(identity), source), "")
            else -> read(URL(source), "")
        }

    fun raster(bytes: ByteArray?): ArticleView.Decoded {
        if (bytes == null || bytes.isEmpty()) return ArticleView.Decoded(null, "The picture could not be loaded", 0)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: return ArticleView.Decoded(null, "The picture could not be read", 0)
        return ArticleView.Decoded(bitmap, null, 0)
    }

    private fun answer(name: String, argument: String): JSONObject = when (name) {
        "load" -> JSONObject(argument).let { load(it.getString("address"), it.optString("agent"), it.optBoolean("keep")) }
        "notes" -> JSONObject().put("notes", JSONArray(notes().filter { it.optString("address") == argument }.map {
            JSONObject().put("id", it.optLong("id")).put("from", it.optInt("from")).put("to", it.optInt("to"))
                .put("quote", it.optString("quote")).put("text", it.optString("text"))
                .put("pictures", it.optJSONArray("pictures") ?: JSONArray())
        }))
        "note.remove" -> {
            val id = JSONObject(argument).getLong("id")
            synchronized(notesLock) { saveNotes(notes().filter { it.optLong("id") != id }) }
            ok()
        }
        "note.picture.remove" -> {
            val asked = JSONObject(argument)
            val id = asked.getLong("id")
            val path = asked.getString("path")
            synchronized(notesLock) {
                saveNotes(notes().onEach { note ->
                    if (note.optLong("id") == id) {
                        val pictures = note.optJSONArray("pictures") ?: JSONArray()
                        note.put("pictures", JSONArray((0 until pictures.length()).map { pictures.getString(it) }.filter { it != path }))
                    }
                })
            }
            ok()
        }
        "notes.export" -> exportNotes()
        "forget" -> {
            File(root, "copies").deleteRecursively()
            ok()
        }
        "fell" -> {
            val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date())
            File(root, "fell.log").appendText("$stamp fell on $argument\n")
            ok()
        }
        "picture.hold" -> ok().put("held", held.incrementAndGet())
        "picture.release" -> ok().put("held", held.decrementAndGet())
        else -> throw IllegalArgumentException("The core has no answer to \"$name\"")
    }

    private fun ok() = JSONObject().put("ok", true)

    // --- Loading pages ---

    private fun load(asked: String, agent: String, keep: Boolean): JSONObject {
        val address = asked.substringBefore('#')
        val fragment = asked.substringAfter('#', "")
        val external = if (Regex("^(https?|file):", RegexOption.IGNORE_CASE).containsMatchIn(asked)) asked else ""
        val body = try {
            read(base(address), agent)
                .toString(Charsets.UTF_8).removePrefix("\uFEFF")
        } catch (e: Throwable) {
            val headline = "Couldn't open $asked: ${reason(e)}"
            val page = JSONObject().put("text", headline)
                .put("runs", JSONArray().put(run(0, headline.length, "h1")))
            return JSONObject().put("ok", false).put("address", asked).put("external", "")
                .put("headline", headline).put("page", filled(page))
        }
        val answer = JSONObject().put("ok", true).put("address", asked).put("external", external)
        val given = try {
            JSONObject(body).takeIf { it.has("text") }
        } catch (e: Exception) {
            null
        }
        val title: String?
        if (given != null) {
            answer.put("page", filled(JSONObject().put("text", given.getString("text")), given))
            title = given.optString("title").ifEmpty { null }
            // A next part is named relative to the page, as its links are.
            given.optJSONObject("next")?.let { answer.put("next", it.put("address", URL(base(address), it.getString("address")).toString())) }
            given.optJSONObject("continue")?.let { answer.put("continue", it) }
            given.optString("anchor").ifEmpty { null }?.let { answer.put("anchor", it) }
        } else {
            val page = textPage(body)
            answer.put("page", page)
            title = page.getJSONArray("contents").optJSONObject(0)?.getString("title")
        }
        answer.put("title", title ?: lastSegment(address))
        if (fragment.isNotEmpty()) answer.put("anchor", fragment)
        if (keep) {
            val copies = File(root, "copies").apply { mkdirs() }
            val copy = File(copies, hash(address) + if (given != null) ".json" else ".txt")
            copy.writeText(body)
            answer.put("copy", copy.absolutePath)
        }
        return answer
    }

    private fun base(address: String): URL = if (address.startsWith("/")) File(address).toURI().toURL() else URL(address)

    private fun read(url: URL, agent: String): ByteArray {
        val connection = url.openConnection()
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        if (connection is HttpURLConnection) {
            if (agent.isNotEmpty()) connection.setRequestProperty("User-Agent", agent)
            if (connection.responseCode >= 400) {
                val status = "${connection.responseCode} ${connection.responseMessage.orEmpty()}".trim()
                connection.disconnect()
                throw IOException("the server answered $status")
            }
        }
        return connection.getInputStream().use { it.readBytes() }
    }

    private fun reason(e: Throwable): String = when (e) {
        is FileNotFoundException -> "no such file"
        is MalformedURLException -> "that is not an address Brevier can read"
        is UnknownHostException -> "no such host"
        is SocketTimeoutException -> "it took too long to answer"
        else -> e.message ?: e.javaClass.simpleName
    }

    // Every array of the page's form, taken from `from` when it has it, else empty.
    private fun filled(page: JSONObject, from: JSONObject = page): JSONObject {
        for (key in listOf("runs", "links", "anchors", "contents", "blocks")) page.put(key, from.optJSONArray(key) ?: JSONArray())
        return page
    }

    private fun run(start: Int, end: Int, style: String) =
        JSONObject().put("start", start).put("end", end).put("styles", JSONArray().put(style))

    // One paragraph per non-blank line, "#" lines as headings; blank lines stay as one "\n" between them.
    private fun textPage(body: String): JSONObject {
        val text = StringBuilder()
        val runs = JSONArray()
        val anchors = JSONArray()
        val contents = JSONArray()
        val named = HashSet<String>()
        val heading = Regex("^(#{1,6})[ \\t]+(.*)$")
        var gap = false
        for (line in body.lines().map { it.trim() }) {
            if (line.isEmpty()) {
                gap = true
                continue
            }
            if (text.isNotEmpty()) text.append(if (gap) "\n\n" else "\n")
            gap = false
            val start = text.length
            val match = heading.find(line)
            if (match != null) {
                val title = match.groupValues[2].trim()
                text.append(title)
                runs.put(run(start, text.length, "h" + match.groupValues[1].length))
                val slug = slug(title)
                if (named.add(slug)) anchors.put(JSONObject().put("name", slug).put("at", start))
                contents.put(JSONObject().put("title", title).put("address", "#$slug"))
            } else {
                text.append(line)
                runs.put(run(start, text.length, "body"))
            }
        }
        return JSONObject().put("text", text.toString()).put("runs", runs).put("links", JSONArray())
            .put("anchors", anchors).put("contents", contents).put("blocks", JSONArray())
    }

    private fun slug(title: String) =
        title.lowercase(Locale.ROOT).replace(Regex("[^\\p{L}\\p{N}]+"), "-").trim('-').ifEmpty { "section" }

    private fun lastSegment(address: String) =
        address.substringBefore('?').trimEnd('/').substringAfterLast('/').ifEmpty { address }

    private fun hash(address: String) =
        MessageDigest.getInstance("SHA-256").digest(address.toByteArray()).take(8).joinToString("") { "%02x".format(it) }

    // --- Notes ---

    private fun notes(): List<JSONObject> {
        val file = File(root, "notes.json")
        if (!file.exists()) return emptyList()
        val list = JSONObject(file.readText()).optJSONArray("notes") ?: return emptyList()
        return (0 until list.length()).map { list.getJSONObject(it) }
    }

    private fun saveNotes(notes: List<JSONObject>) {
        val file = File(root, "notes.json")
        val fresh = File(root, "notes.json.new")
        fresh.writeText(JSONObject().put("notes", JSONArray(notes)).toString())
        if (!fresh.renameTo(file)) throw IOException("Couldn't save the notes")
    }

    private fun exportNotes(): JSONObject {
        val notes = synchronized(notesLock) { notes() }
        if (notes.isEmpty()) return JSONObject().put("ok", false).put("headline", "No notes yet")
        val out = StringBuilder()
        for ((address, group) in notes.groupBy { it.optString("address") }) {
            out.append("# ").append(address).append("\n\n")
            for (note in group) {
                val quote = note.optString("quote")
                if (quote.isNotEmpty()) out.append(quote.lines().joinToString("\n") { "> $it" }).append("\n\n")
                val said = note.optString("text")
                if (said.isNotEmpty()) out.append(said).append("\n\n")
                val pictures = note.optJSONArray("pictures") ?: JSONArray()
                for (i in 0 until pictures.length()) out.append("![picture](").append(pictures.getString(i)).append(")\n")
                if (pictures.length() > 0) out.append("\n")
            }
        }
        val file = File(File(root, "shared").apply { mkdirs() }, "notes.md")
        file.writeText(out.toString())
        return ok().put("path", file.absolutePath)
    }

    // --- Pictures ---

    private fun data(uri: String): ByteArray {
        val header = uri.substringBefore(',')
        val payload = uri.substringAfter(',')
        if (header.endsWith(";base64", ignoreCase = true)) return Base64.decode(payload, Base64.DEFAULT)
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < payload.length) {
            val hex = if (payload[i] == '%' && i + 2 < payload.length) payload.substring(i + 1, i + 3) else null
            if (hex != null && hex.all { Character.digit(it, 16) >= 0 }) {
                out.write(hex.toInt(16))
                i += 3
            } else {
                val end = payload.indexOf('%', i + 1).let { if (it < 0) payload.length else it }
                out.write(payload.substring(i, end).toByteArray())
                i = end
            }
        }
        return out.toByteArray()
    }

    // The formula as a line of text: no TeX layout, just its source without braces or \displaystyle.
    private fun formula(tex: String, paper: Int, ink: Int, fontSize: Float): ByteArray? {
        if (tex.isBlank()) return null
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // An ink without alpha (such as 0x000000) would draw nothing, so it is made opaque.
            color = if (ink ushr 24 == 0) ink or 0xFF000000.toInt() else ink
            textSize = if (fontSize > 0) fontSize else 16f
        }
        val bounds = Rect()
        paint.getTextBounds(tex, 0, tex.length, bounds)
        val margin = 2
        val bitmap = Bitmap.createBitmap(bounds.width() + 2 * margin, bounds.height() + 2 * margin, Bitmap.Config.ARGB_8888)
        // On the paper, so that the app's re-inking reads it by brightness.
        bitmap.eraseColor(paper or 0xFF000000.toInt())
        Canvas(bitmap).drawText(tex, (margin - bounds.left).toFloat(), (margin - bounds.top).toFloat(), paint)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        bitmap.recycle()
        return out.toByteArray()
    }
}
