package io.github.mibelia.brevier

/** The reader's typesetting settings. */
data class ReaderType(
    val face: String, val size: Float, val measure: Float,
    val leading: Float, val justify: Boolean, val paragraphs: Float,
)
