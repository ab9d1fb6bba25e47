package io.github.mibelia.brevier

import android.widget.TextView

/**
 * Kind 0 passes -1 to setter, any other kind passes 1; text is reread only after setter runs.
 */
class MenuTextUpdate(private val setter: (Int) -> Unit, private val view: TextView, private val source: () -> CharSequence, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                setter(-1)
                view.text = source()
            }
            else -> {
                setter(1)
                view.text = source()
            }
        }
    }
}
