package com.lorbevan.tv.ui.player

// Content type used when none is given for an item: none.
private object DefaultItemContentType : (Any?) -> Nothing? {
    /**
     * Every item maps to null, including a null item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
