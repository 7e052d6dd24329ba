package com.lorbevan.tv.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import com.lorbevan.tv.ui.theme.background
import com.lorbevan.tv.ui.theme.border

// Search input that stays read-only until the user confirms with the D-pad center or Enter key,
// so that moving focus over it with the remote does not pop up the software keyboard.
@Composable
private fun SearchField(value: String, onValueChange: (String) -> Unit) {
    val keyboardController = LocalSoftwareKeyboardController.current
    var editable by remember { mutableStateOf(false) }
    // Tracked separately to thicken and recolor the border while focused.
    var isFocused by remember { mutableStateOf(false) }
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = if (isFocused) 2.dp else 1.dp,
                color = if (isFocused) MaterialTheme.colorScheme.primary else border,
                shape = RoundedCornerShape(10.dp),
            )
            .background(background, RoundedCornerShape(10.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .onFocusChanged { state ->
                isFocused = state.isFocused
                if (!state.isFocused) {
                    // Dropping back to read-only on focus loss means the next D-pad pass over the
                    // field again does not open the keyboard.
                    editable = false
                }
            }
            .onPreviewKeyEvent { event ->
                if (!editable &&
                    event.type == KeyEventType.KeyUp &&
                    (event.key == Key.DirectionCenter || event.key == Key.Enter)
                ) {
                    editable = true
                    // The field was read-only when it gained focus, so the keyboard is requested
                    // explicitly. With no controller, it becomes editable without showing one.
                    keyboardController?.show()
                    // Consuming the confirming key keeps it from reaching the text field or focus
                    // handling.
                    true
                } else {
                    // Once editable, every key passes through, so further center or Enter presses
                    // reach the text field.
                    false
                }
            },
        readOnly = !editable,
        textStyle = TextStyle(
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 18.sp,
        ),
        singleLine = true,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
    )
}
