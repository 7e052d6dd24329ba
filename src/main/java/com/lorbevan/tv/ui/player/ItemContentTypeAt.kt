/*
 * Adapts a per-item content-type function to an index lookup over a list.
 */
package com.lorbevan.tv.ui.player

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
