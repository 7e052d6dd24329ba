/*
 * Index-only key lookup that passes both the index and the list stored there to the key function.
 */
package com.lorbevan.tv.ui.player

import com.lorbevan.tv.ui.channels.LoadedList

private class ListItemsKey(
    private val key: (Int, LoadedList) -> Any?,
    private val items: List<LoadedList>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(index, items[index])
}
