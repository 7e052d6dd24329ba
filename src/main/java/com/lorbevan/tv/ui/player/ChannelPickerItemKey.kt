/*
 * Builds a lazy-list key function that passes each index and its item to key.
 */
package com.lorbevan.tv.ui.player

internal fun channelPickerItemKey(items: List<Any>, key: (Int, Any) -> Any): (Int) -> Any = { index -> key(index, items[index]) }
