// Stand-in for androidx.tv:tv-material (androidx.tv.material3), which no registry here serves.
// A focusable, clickable surface whose colours and scale follow its focus.
package androidx.tv.material3

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Only four colours: tv-material's ButtonColors also holds pressed and disabled pairs, so a
 * pressed button here keeps its focused colours.
 */
class ButtonColors internal constructor(
    internal val containerColor: Color,
    internal val contentColor: Color,
    internal val focusedContainerColor: Color,
    internal val focusedContentColor: Color,
)

class ButtonScale internal constructor(internal val scale: Float, internal val focusedScale: Float)

class ButtonShape internal constructor(internal val shape: Shape)

object ButtonDefaults {
    val ContentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp)

    /**
     * Resting and focused only; tv-material's scale() also takes pressed and disabled scales.
     */
    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f) = ButtonScale(scale, focusedScale)

    /**
     * One shape for every state, whereas tv-material's shape() also takes focused, pressed and
     * disabled shapes.
     */
    fun shape(shape: Shape = CircleShape) = ButtonShape(shape)

    @ReadOnlyComposable
    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
        contentColor: Color = MaterialTheme.colorScheme.surface,
        focusedContainerColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContentColor: Color = MaterialTheme.colorScheme.inverseOnSurface,
    ) = ButtonColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)
}

/**
 * OK / Enter clicks on release; held past the first key repeat (repeatCount > 0) it calls
 * onLongClick instead, once. A release whose press this button did not see does nothing.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    scale: ButtonScale = ButtonDefaults.scale(),
    shape: ButtonShape = ButtonDefaults.shape(),
    colors: ButtonColors = ButtonDefaults.colors(),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) = TvSurface(onClick, onLongClick, modifier, scale, shape.shape, colors, contentPadding, Arrangement.Center, content)

private val OkKeys = setOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter)

/**
 * There is no enabled flag, glow or border, unlike tv-material's Button, so every surface here can
 * always be focused and clicked.
 */
@Composable
internal fun TvSurface(
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
    modifier: Modifier,
    scale: ButtonScale,
    shape: Shape,
    colors: ButtonColors,
    contentPadding: PaddingValues,
    arrangement: Arrangement.Horizontal,
    content: @Composable RowScope.() -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    var pressed by remember { mutableStateOf(false) }
    var longDone by remember { mutableStateOf(false) }
    val click by rememberUpdatedState(onClick)
    val longClick by rememberUpdatedState(onLongClick)
    Row(
        modifier
            .graphicsLayer {
                val s = if (focused) scale.focusedScale else scale.scale
                scaleX = s
                scaleY = s
            }
            .background(if (focused) colors.focusedContainerColor else colors.containerColor, shape)
            .onFocusChanged {
                focused = it.isFocused
                if (!it.isFocused) pressed = false
            }
            .onKeyEvent { event ->
                if (event.key !in OkKeys) return@onKeyEvent false
                if (event.type == KeyEventType.KeyDown) {
                    if (event.nativeKeyEvent.repeatCount == 0) {
                        pressed = true
                        longDone = false
                    } else if (pressed && !longDone && longClick != null) {
                        longDone = true
                        longClick?.invoke()
                    }
                } else if (event.type == KeyEventType.KeyUp) {
                    if (pressed && !longDone) click()
                    pressed = false
                }
                true
            }
            .semantics(mergeDescendants = true) {
                role = Role.Button
                this.onClick { click(); true }
                if (onLongClick != null) this.onLongClick { longClick?.invoke(); true }
            }
            .pointerInput(Unit) {
                detectTapGestures(onLongPress = { longClick?.invoke() }, onTap = { click() })
            }
            .focusable()
            .padding(contentPadding),
        horizontalArrangement = arrangement,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val contentColor = if (focused) colors.focusedContentColor else colors.contentColor
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            ProvideTextStyle(MaterialTheme.typography.labelLarge) { content() }
        }
    }
}
