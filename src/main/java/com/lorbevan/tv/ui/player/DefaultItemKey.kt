package com.lorbevan.tv.ui.player

// Key used when no key is given for an item: none.
private object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Every item maps to null, including a null item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
