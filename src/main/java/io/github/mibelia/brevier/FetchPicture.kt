/*
 * Renders one picture through Core between picture.hold and picture.release requests, then posts
 * the result back to the article. The key is checked against the article's generation before the
 * work starts, and again on delivery.
 */
package io.github.mibelia.brevier

// Renders a picture through the core and hands the result back while the article is still current.
class FetchPicture(
    private val key: Int,
    private val article: ArticleView,
    private val source: String,
    private val identity: String,
    private val look: ArticleView.Look,
    private val completion: (ArticleView.Decoded) -> Unit,
) : Runnable {

    override fun run() {
        if (key != article.generation) {
            return
        }
        Core.ask(
            "picture.hold",
            "",
            MainActivity.FALLBACK,
        )
        var bytes: ByteArray? = null
        // Core.raster then receives null.
        try {
            bytes = Core.image(source, identity, look.width, look.paper, look.ink, look.fontSize, look.natural)
        } catch (e: Throwable) {
            // A failed render leaves no bytes; the raster reports the trouble.
        }
        val raster = try {
            Core.raster(bytes)
        } finally {
            // Release sits in finally, so it still follows hold when Core.raster throws.
            Core.ask(
                "picture.release",
                "",
                MainActivity.FALLBACK,
            )
        }
        val decoded = ArticleView.Decoded(raster.bitmap, raster.trouble, raster.depth)
        article.post(DeliverPicture(key, article, completion, decoded))
    }
}
