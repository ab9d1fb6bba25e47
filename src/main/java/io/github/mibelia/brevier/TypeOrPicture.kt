package io.github.mibelia.brevier

/**
 * Either reports [type] when the two numbers differ, or renders the
 * picture at [path] into a bitmap, giving null when that fails.
 */
class TypeOrPicture(private val kind: Int, private val first: Int, private val second: Int, private val page: SettingsPage? = null, private val type: ReaderType? = null, private val path: String = "", private val activity: MainActivity? = null) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                // Kind 0 needs page and type; other kinds need path and activity, or
                // the `!!` throws NullPointerException.
                if (first != second)
                    // The type is reported only when the two numbers differ.
                    page!!.typeChanged(type!!)
                Unit
            }
            else -> {
                var result: ByteArray? = null
                // Any Throwable from Core.image, including errors, is swallowed.
                // result then stays null and is still passed to Core.raster.
                try {
                    result =
                        Core.image(
                            path,
                            "",
                            first,
                            second,
                            0,
                            activity!!.metrics().text,
                            false
                        )
                } catch (t: Throwable) {
                }
                Core.raster(result).bitmap
            }
        }
    }
}
