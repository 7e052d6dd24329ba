/*
 * Builds a lazy-grid key function from each index and its item.
 */
package com.lorbevan.tv.ui.player

internal fun <T> epgGridItemKey(items: List<T>, key: (Int, T) -> Any): (Int) -> Any = { index -> key(index, items[index]) }
