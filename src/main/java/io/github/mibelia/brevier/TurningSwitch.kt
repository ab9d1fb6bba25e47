package io.github.mibelia.brevier

import kotlin.jvm.internal.Ref

/** Sets one of the page-turning switches, picked by [kind], and reports the new [Turning]. */
class TurningSwitch(private val kind: Int, private val page: SettingsPage, private val turning: Ref.ObjectRef<Turning>) : (Boolean) -> Unit {
    override fun invoke(new: Boolean) {
        when (kind) {
            // Each switch stores its copy in the shared ref, so the other switches start
            // from the latest Turning. Kinds 3 and above set leftHand.
            0 -> { turning.element = turning.element.copy(keys = new); page.turned(turning.element) }
            1 -> { turning.element = turning.element.copy(taps = new); page.turned(turning.element) }
            2 -> { turning.element = turning.element.copy(swipes = new); page.turned(turning.element) }
            else -> { turning.element = turning.element.copy(leftHand = new); page.turned(turning.element) }
        }
    }
}
