package com.lorbevan.tv.ui.nav

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

/** Shared content of the "No" / "Sí" buttons in AppRail. */
internal object YesNoButtonContent {
    /**
     * Held as object vals, so every use passes the same lambda instance.
     */
    val noButtonContent: @Composable RowScope.() -> Unit = {
        Text("No")
    }

    val yesButtonContent: @Composable RowScope.() -> Unit = {
        Text("Sí")
    }
}
