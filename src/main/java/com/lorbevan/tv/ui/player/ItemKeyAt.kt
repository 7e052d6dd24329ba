/*
 * Adapts a per-item key function to an index lookup over a list.
 */
package com.lorbevan.tv.ui.player

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
