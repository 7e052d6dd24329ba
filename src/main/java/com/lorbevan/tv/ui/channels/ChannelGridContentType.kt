/*
 * Maps a grid index to its item, then to that item's content type.
 */
package com.lorbevan.tv.ui.channels

fun ChannelGridContentType(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { index -> contentType(items[index]) }
