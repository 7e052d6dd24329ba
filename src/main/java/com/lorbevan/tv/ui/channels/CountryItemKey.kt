/*
 * Turns a key function that takes an index and an item into a key lookup by country index alone.
 */
package com.lorbevan.tv.ui.channels

fun CountryItemKey(key: (Int, Any?) -> Any, items: List<Any?>): (Int) -> Any = { index -> key(index, items[index]) }
