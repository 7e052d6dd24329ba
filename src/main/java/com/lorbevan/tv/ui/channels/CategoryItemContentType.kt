package com.lorbevan.tv.ui.channels

// The item is looked up, but every category row has no content type.
fun CategoryItemContentType(items: List<Any?>): (Int) -> Any? = { index ->
    items[index]
    null
}
