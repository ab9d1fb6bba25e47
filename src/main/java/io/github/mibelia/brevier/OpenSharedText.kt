package io.github.mibelia.brevier

// Opens the first web address in text shared with the app, or says why not.
class OpenSharedText(
    private val text: String?,
    private val activity: MainActivity,
) : Runnable {

    override fun run() {
        // Null text is text that could not be read, or was too long.
        if (text == null) {
            activity.notice("The shared text could not be read")
            // A cold start by a stream opens its empty tab only now.
            if (activity.tabs.isEmpty()) activity.fresh()
            return
        }
        val address = Regex("""https?://[^\s<>"]*[^\s<>".,;:!?)\]}'’”»]""").find(text)?.value
        if (address == null) {
            activity.notice("No web address in the shared text")
            if (activity.tabs.isEmpty()) activity.fresh()
        } else {
            activity.follow(address, true)
        }
    }
}
