/*
 * Holds one reusable composable row lambda that renders the fixed label "Cerrar" inside a dialog's
 * close button.
 */
package com.lorbevan.tv.ui.pro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

object ProUpgradeDialogButtonContent {
    // Content of the dialog's close button
    internal val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cerrar")
    }
}
