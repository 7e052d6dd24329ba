package com.lorbevan.tv.ui.player

// Default content type for every item: none.
private object ChannelItemsDefaultContentType : (Any?) -> Any? {
    /**
     * Returns null whatever the item is, including null itself.
     */
    override fun invoke(item: Any?): Any? = null
}
