/*
 * Watches the user agent field and, once the trimmed text is plain printable ASCII, stores it in
 * the shared line ref and reports it to the page together with the shared own flag.
 */
package io.github.mibelia.brevier

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

/** Takes the typed user agent once it is plain printable ASCII. */
class AgentWatcher(private val line: Ref.ObjectRef<String>, private val page: SettingsPage, private val own: Ref.BooleanRef) : TextWatcher {
    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(e: Editable?) {
        val candidate =
            e?.toString()?.trim() ?: ""
        for (c in candidate)
            // Space sits just below '!', so it is let through explicitly; a tab or 'é' rejects the
            // whole edit, nothing is reported and line keeps the last accepted text.
            if (c != ' ' && (c < '!' || c > '~'))
                return
        line.element = candidate
        page.agentChanged(own.element, line.element)
    }
}
