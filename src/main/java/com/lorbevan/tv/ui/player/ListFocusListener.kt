/*
 * Focus callback that, when its list row gains focus, stores its activate action in the shared
 * state; losing focus leaves the stored action as it was.
 */
package com.lorbevan.tv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class ListFocusListener(
    private val activate: () -> Unit,
    private val focusedActivateDelegate: MutableState<() -> Unit>,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        if (state.isFocused) focusedActivateDelegate.value = activate
    }
}
