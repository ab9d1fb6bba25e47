package io.github.mibelia.brevier

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Turns the own user agent on or off, showing its field only while it is on. */
class OwnAgentSwitch(private val own: Ref.BooleanRef, private val field: TextView, private val page: SettingsPage, private val line: Ref.ObjectRef<String>) : (Boolean) -> Unit {
    override fun invoke(new: Boolean) {
        own.element = new
        // The field is visible only while the own user agent is switched
        // on.
        field.visibility = if (own.element) View.VISIBLE else
            View.GONE
        // The last accepted line is reported even while switched off, so
        // the typed agent is kept.
        page.agentChanged(own.element, line.element)
    }
}
