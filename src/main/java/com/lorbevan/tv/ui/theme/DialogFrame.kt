/*
 * Draws the shared modal: a full-screen backdrop with a centred card of the given width, whose
 * column takes the caller's content and vertical arrangement. Focus properties on the card keep
 * focus inside it while it is shown.
 */
package com.lorbevan.tv.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme

/** The app's modal card over a dimmed screen, as the exit confirm draws it; focus stays inside. */
@Composable
internal fun DialogFrame(
    width: Dp,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Fills the whole screen with the backdrop colour, so the card sits centred over the page
    // drawn beneath.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xCC000000)),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here. Background and border come before padding, so both cover
        // the padded area. The exit lambda cancels every focus move out of the group, and D-pad
        // presses at the card's edges stay inside it.
        Column(
            modifier = Modifier
                .width(width)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp))
                .border(1.dp, Border, RoundedCornerShape(14.dp))
                .focusProperties { exit = { FocusRequester.Cancel } }
                .focusGroup()
                .padding(24.dp),
            verticalArrangement = verticalArrangement,
            content = content,
        )
    }
}
