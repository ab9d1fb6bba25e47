package io.github.mibelia.brevier

/** One tab: its address, its title and the page it shows once loaded. */
class Tab(var address: String) {
    var title = ""
    var shown: Loaded? = null
}
