/*
 * Maps a grid index to its item, then to that item's key.
 */
package com.lorbevan.tv.ui.channels

fun ChannelGridKey(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any = { index -> key(items[index]) }
