/*
 * Appends one batch of pending content per animation frame and reposts itself until nothing is
 * pending or the generation no longer matches the key.
 */
package io.github.mibelia.brevier

// Appends pending content frame by frame while the article is still current.
class AppendBatch(
    private val key: Int,
    private val article: ArticleView,
) : Runnable {

    override fun run() {
        if (key == article.generation && article.pending.isNotEmpty()) {
            article.append()
            if (article.pending.isNotEmpty()) {
                article.postOnAnimation(AppendBatch(key, article))
            }
        }
    }
}
