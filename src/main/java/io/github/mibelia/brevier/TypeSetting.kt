package io.github.mibelia.brevier

/** Reports [type] with one of its settings, picked by [kind], changed. */
class TypeSetting(private val kind: Int, private val page: SettingsPage, private val type: ReaderType) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            // The value's type must suit the kind: Float for 0 to 3, Boolean otherwise, or
            // the cast throws ClassCastException. Each copy starts from the type captured
            // when this callback was built.
            0 -> (value as Float).let { page.typeChanged(type.copy(size = it)) }
            1 -> (value as Float).let { page.typeChanged(type.copy(paragraphs = it)) }
            2 -> (value as Float).let { page.typeChanged(type.copy(measure = it)) }
            3 -> (value as Float).let { page.typeChanged(type.copy(leading = it)) }
            else -> (value as Boolean).let { page.typeChanged(type.copy(justify = it)) }
        }
    }
}
