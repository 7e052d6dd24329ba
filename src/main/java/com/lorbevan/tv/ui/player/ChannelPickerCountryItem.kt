/*
 * Renders one country row of the channel picker as an OptionButton. It looks up the country by
 * index, marks it selected when its name equals currentCountryName, and sends both clicks and
 * focus changes to the same selection callback.
 */
package com.lorbevan.tv.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

import com.lorbevan.tv.data.model.CountryNode

@Composable
internal fun LazyItemScope.channelPickerCountryItem(
    items: List<CountryNode>,
    index: Int,
    onCountrySelected: (CountryNode) -> Unit,
    currentCountryName: String?,
    focusTargetIndex: Int,
    firstItemFocusRequester: FocusRequester,
    navigatingByFocus: MutableState<Boolean>,
) {
    val country = items[index]
    // Keyed on the callback and the country, so the lambda keeps its identity across
    // recompositions and the focus handler below is rebuilt only when one of them changes.
    val onSelected = remember(onCountrySelected, country) {
        { onCountrySelected(country) }
    }
    val selected = country.name == currentCountryName

    // Only the row at focusTargetIndex carries firstItemFocusRequester, so a focus request goes to
    // that row.
    OptionButton(
        label = country.name,
        selected = selected,
        onClick = onSelected,
        modifier = Modifier
            .then(if (index == focusTargetIndex) Modifier.focusRequester(firstItemFocusRequester) else Modifier)
            .onFocusChanged(remember(onSelected) {
                focusActivateHandler(
                    activate = onSelected,
                    navigatingByFocus = navigatingByFocus,
                )
            }),
    )
}
