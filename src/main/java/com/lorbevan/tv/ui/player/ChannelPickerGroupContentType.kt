package com.lorbevan.tv.ui.player

// Looks up the item but assigns no content type.
internal fun channelPickerGroupContentType(items: List<Map.Entry<String, List<Any>>>): (Int) -> Any? = { index -> items[index]; null }
