/*
 * Turns a span function that takes the scope and an item into a span lambda run on the span scope,
 * looked up by grid index.
 */
package com.lorbevan.tv.ui.channels

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

fun ChannelGridSpan(span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, items: List<Any?>): LazyGridItemSpanScope.(Int) -> GridItemSpan = { index -> span(this, items[index]) }
