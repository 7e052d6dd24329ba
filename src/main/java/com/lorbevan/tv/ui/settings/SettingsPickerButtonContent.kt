/*
 * Holds one reusable composable row lambda that renders the fixed label "Aceptar" for a picker's
 * confirm button.
 */
package com.lorbevan.tv.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

object SettingsPickerButtonContent {
    // Content of the confirm button
    internal val acceptButtonContent: @Composable RowScope.() -> Unit = {
        Text("Aceptar")
    }
}
