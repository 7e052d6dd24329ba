package com.lorbevan.tv.ui.channels

// The item is looked up, but every country row has no content type.
fun CountryItemContentType(items: List<Any?>): (Int) -> Any? = { index ->
    items[index]
    null
}
