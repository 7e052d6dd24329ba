package com.lorbevan.tv.ui.player

// Looks up the item but assigns no content type.
internal fun <T> epgGridContentType(items: List<T>): (Int) -> Any? = { index -> items[index]; null }
