package com.lorbevan.tv.ui.channels

// Key lambda for the lists LazyColumn
internal class ListsColumnKey(
    private val key: (Int, LoadedList) -> Any,
    private val items: List<LoadedList>
) : (Int) -> Any {
    /**
     * Looks up the row's LoadedList first, so keys can depend on it.
     */
    public override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
