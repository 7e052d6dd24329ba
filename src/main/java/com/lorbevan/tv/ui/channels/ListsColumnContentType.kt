/*
 * Content-type lambda for the lists column that returns null for every index.
 */
package com.lorbevan.tv.ui.channels

internal class ListsColumnContentType(
    private val items: List<LoadedList>
) : (Int) -> Any? {
    public override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
