package com.lorbevan.tv.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.focus.FocusRequester

/**
 * Runs when the owning DisposableEffect leaves composition or its keys change, returning focus to
 * restoreFocus.
 */
class SettingsPickerDialogDisposable(
    private val scope: DisposableEffectScope,
    private val restoreFocus: FocusRequester
) : DisposableEffectResult {
    // Gives focus back when the picker closes; a failed request is ignored
    override fun dispose() {
        runCatching {
            restoreFocus.requestFocus()
        }
    }
}
