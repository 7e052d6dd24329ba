/*
 * Focus callback that, when its channel row gains focus, stores that row's activate action in the
 * shared state read by other code.
 */
package com.lorbevan.tv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class ChannelFocusListener(
    private val activate: () -> Unit,
    private val focusedActivateDelegate: MutableState<() -> Unit>,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        // Losing focus writes nothing, so the most recently focused row's action stays stored.
        if (state.isFocused) focusedActivateDelegate.value = activate
    }
}
