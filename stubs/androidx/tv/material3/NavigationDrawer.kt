// Stand-in for androidx.tv:tv-material (androidx.tv.material3), which no registry here serves.
// A rail at the left that opens (labels shown) while focus is inside it and closes when it leaves.
package androidx.tv.material3

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

enum class DrawerValue { Closed, Open }

class DrawerState(initialValue: DrawerValue = DrawerValue.Closed) {
    var currentValue by mutableStateOf(initialValue)
        private set

    fun setValue(drawerValue: DrawerValue) {
        currentValue = drawerValue
    }
}

/**
 * Uses plain remember, so the value is lost when the activity is recreated; tv-material's version
 * keeps it with rememberSaveable.
 */
@Composable
fun rememberDrawerState(initialValue: DrawerValue): DrawerState = remember { DrawerState(initialValue) }

/** hasFocus: focus is inside the drawer, which is then open. */
interface NavigationDrawerScope {
    val hasFocus: Boolean
}

private class DrawerScopeImpl(override val hasFocus: Boolean) : NavigationDrawerScope

@Composable
fun NavigationDrawer(
    drawerContent: @Composable NavigationDrawerScope.(DrawerValue) -> Unit,
    modifier: Modifier = Modifier,
    drawerState: DrawerState = rememberDrawerState(DrawerValue.Closed),
    content: @Composable () -> Unit,
) {
    Row(modifier.fillMaxSize()) {
        Box(
            Modifier
                .fillMaxHeight()
                .onFocusChanged { drawerState.setValue(if (it.hasFocus) DrawerValue.Open else DrawerValue.Closed) }
                .focusGroup()
        ) {
            val value = drawerState.currentValue
            DrawerScopeImpl(value == DrawerValue.Open).drawerContent(value)
        }
        Box(Modifier.weight(1f).fillMaxHeight()) { content() }
    }
}

class NavigationDrawerItemColors internal constructor(
    internal val containerColor: Color,
    internal val contentColor: Color,
    internal val focusedContainerColor: Color,
    internal val focusedContentColor: Color,
    internal val selectedContainerColor: Color,
    internal val selectedContentColor: Color,
    internal val focusedSelectedContainerColor: Color,
    internal val focusedSelectedContentColor: Color,
)

class NavigationDrawerItemShape internal constructor(internal val shape: Shape)

object NavigationDrawerItemDefaults {
    fun shape(shape: Shape = RoundedCornerShape(50)) = NavigationDrawerItemShape(shape)

    @ReadOnlyComposable
    @Composable
    fun colors(
        containerColor: Color = Color.Transparent,
        contentColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
        focusedContainerColor: Color = MaterialTheme.colorScheme.inverseSurface,
        focusedContentColor: Color = MaterialTheme.colorScheme.inverseOnSurface,
        selectedContainerColor: Color = MaterialTheme.colorScheme.secondaryContainer,
        selectedContentColor: Color = MaterialTheme.colorScheme.onSecondaryContainer,
        focusedSelectedContainerColor: Color = focusedContainerColor,
        focusedSelectedContentColor: Color = focusedContentColor,
    ) = NavigationDrawerItemColors(
        containerColor, contentColor, focusedContainerColor, focusedContentColor,
        selectedContainerColor, selectedContentColor, focusedSelectedContainerColor,
        focusedSelectedContentColor,
    )
}

/** Item widths: the icon alone while closed, icon and label while open. */
private val CollapsedItemWidth = 40.dp
private val ExpandedItemWidth = 204.dp

/** Colours follow selected and focused; the label (content) shows only while the drawer is open. */
@Composable
fun NavigationDrawerScope.NavigationDrawerItem(
    selected: Boolean,
    onClick: () -> Unit,
    leadingContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    shape: NavigationDrawerItemShape = NavigationDrawerItemDefaults.shape(),
    colors: NavigationDrawerItemColors = NavigationDrawerItemDefaults.colors(),
    content: @Composable () -> Unit,
) {
    val surfaceColors = if (selected) {
        ButtonColors(
            colors.selectedContainerColor, colors.selectedContentColor,
            colors.focusedSelectedContainerColor, colors.focusedSelectedContentColor,
        )
    } else {
        ButtonColors(colors.containerColor, colors.contentColor, colors.focusedContainerColor, colors.focusedContentColor)
    }
    // onLongClick is fixed to null and there is no enabled flag, while tv-material's
    // NavigationDrawerItem takes both.
    TvSurface(
        onClick = onClick,
        onLongClick = null,
        modifier = modifier.width(if (hasFocus) ExpandedItemWidth else CollapsedItemWidth),
        scale = ButtonDefaults.scale(focusedScale = 1f),
        shape = shape.shape,
        colors = surfaceColors,
        contentPadding = PaddingValues(horizontal = 8.dp),
        arrangement = Arrangement.Start,
    ) {
        leadingContent()
        if (hasFocus) {
            Spacer(Modifier.width(12.dp))
            content()
        }
    }
}
