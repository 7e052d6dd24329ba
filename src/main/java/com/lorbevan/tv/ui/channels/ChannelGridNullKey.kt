/*
 * Supplies a key function that returns null for every item.
 */
package com.lorbevan.tv.ui.channels

fun ChannelGridNullKey(): (Any?) -> Any? = { null }
