/*
 * Passes the decoded picture to the completion only while the article's generation equals the
 * captured key; otherwise the picture is dropped.
 */
package io.github.mibelia.brevier

// Delivers a decoded picture if the article is still current.
class DeliverPicture(
    private val key: Int,
    private val article: ArticleView,
    private val completion: (ArticleView.Decoded) -> Unit,
    private val decoded: ArticleView.Decoded,
) : Runnable {

    override fun run() {
        if (key == article.generation) {
            completion(decoded)
        }
    }
}
