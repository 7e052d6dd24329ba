/*
 * Renders one country row of a lazy column, showing its name and total channel count, marking the
 * selected country and attaching the fallback focus requester to one row.
 */
package com.lorbevan.tv.ui.channels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.lorbevan.tv.data.model.CountryNode

// Per-item rendering for LazyColumn
internal class CountriesColumnItem(
    private val items: List<CountryNode>,
    private val selectedName: String?,
    private val nodes: List<CountryNode>,
    private val targetIndex: Int,
    private val fallbackFocus: FocusRequester,
    private val onCountrySelected: (CountryNode) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val node: CountryNode = items[index]
        // The count adds up the sizes of every group in the node, so groups of 3 and 4 channels
        // show 7.
        NavListRow(title = node.name, trailingText = node.groups.values.sumOf {
            it.size
        }.toString(), selected = node.name == selectedName, onClick = { onCountrySelected(node) }, modifier = run {
            var modifier: Modifier = Modifier
            // Only the row whose index equals targetIndex gets the fallback requester.
            if (index == targetIndex) {
                modifier = modifier.focusRequester(fallbackFocus)
            }
            modifier
        }, isFirst = index == 0, isLast = index == nodes.lastIndex)
    }
}
