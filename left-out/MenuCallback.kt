/*
 * Runs one of several callbacks picked by id, casting the two stored objects to match that id. The
 * no-argument invoke closes a Menu popup and then runs its action (id 0), opens a source string
 * through the ArticleView host (id 1), or follows an Entry's address (any other id). The Int
 * invoke takes the Card at that index and passes it to a function (id 3) or to
 * SettingsPage.papered. A wrong id for the stored objects fails with ClassCastException.
 */
package io.github.mibelia.brevier

class MenuCallback(private val first: Any, private val second: Any, private val id: Int) : () -> Unit, (Int) -> Unit {
        override fun invoke() {
            when (id) {
                0 -> {
                    val menu = first as Menu
                    val action = second as () -> Unit
                    menu.popup.dismiss()
                    action()
                }
                1 -> {
                    val host = (first as ArticleView).host
                    val source = second as String
                    host.openOutside(source)
                }
                else -> {
                    val host = (first as ArticleView).host
                    val entry = second as Entry
                    host.follow(entry.address, false)
                }
            }
        }

        override fun invoke(p1: Int) {
            when (id) {
                3 -> {
                    val card = first as (Card) -> Unit
                    val list = second as ArrayList<Card>
                    // p1 must be a valid index, or list[p1] throws IndexOutOfBoundsException.
                    val argument = list[p1]
                    card(argument)
                }
                else -> {
                    val host = first as SettingsPage
                    val card = second as ArrayList<Card>
                    val argument = card[p1]
                    host.papered(argument)
                }
            }
        }
    }
