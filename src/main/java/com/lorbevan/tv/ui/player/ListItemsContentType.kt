package com.lorbevan.tv.ui.player

import com.lorbevan.tv.ui.channels.LoadedList

// Default content type for every item: none.
private class ListItemsContentType(
    private val items: List<LoadedList>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read only so an out-of-range index still throws.
        items[index]
        return null
    }
}
