/*
 * Carries a decoded bitmap, or null with a trouble text, plus a depth.
 */
package io.github.mibelia.brevier

import android.graphics.Bitmap

class Decoded(val bitmap: Bitmap?, val trouble: String?, val depth: Int)
