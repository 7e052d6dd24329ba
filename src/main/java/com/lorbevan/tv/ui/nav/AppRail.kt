/*
 * Builds the TV navigation rail that wraps a screen. AppRail places the caller's content in a TV
 * Material3 NavigationDrawer and fills the drawer with a device-code chip, a divider and eight
 * RailItem entries, linked into one up/down focus path from Canales to Salir. The drawer value
 * handed to the drawer content decides whether labels, the full device code and the wide divider
 * appear. Selection flags, callbacks and six of the eight focus requesters come from the caller,
 * while the EPG and Salir requesters are held inside AppRail. ExitConfirmDialog is a separate
 * yes/no card that keeps focus inside itself, and AppRail puts focus back on Salir when its
 * exitConfirmOpen flag turns false.
 */
package com.lorbevan.tv.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.PlaylistPlay
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.DrawerValue
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.NavigationDrawer
import androidx.tv.material3.NavigationDrawerItem
import androidx.tv.material3.NavigationDrawerItemDefaults
import androidx.tv.material3.NavigationDrawerScope
import androidx.tv.material3.Text
import androidx.tv.material3.rememberDrawerState
import com.lorbevan.tv.ui.theme.Background
import com.lorbevan.tv.ui.theme.Border

// ───────────────────────────────────────────────────────────────────────────
//  AppRail — barra lateral de navegación.
//
//  Cada item enlaza explícitamente su vecino de arriba y de abajo con
//  `focusProperties`; el foco inicial se pide de forma imperativa
//  (`LaunchedEffect`) sobre el item de la sección actual.
// ───────────────────────────────────────────────────────────────────────────

private val RAIL_ITEM_HEIGHT = 36.dp
/**
 * This shape is shared by the item clip, the selection border and the NavigationDrawerItem shape,
 * so the white border follows the same 10.dp corners as the highlighted container.
 * RAIL_ITEM_HEIGHT above also sizes the user chip, which keeps the chip and the items at the same
 * 36.dp row height.
 */
private val RAIL_ITEM_SHAPE = RoundedCornerShape(10.dp)

/**
 * Each xSelected flag pairs with its onX callback and, where the caller supplies one, a focus
 * requester. deviceCode only feeds the user chip, and content is passed straight to the drawer as
 * its main area.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun AppRail(
    homeSelected: Boolean,
    searchSelected: Boolean,
    favoritesSelected: Boolean,
    epgSelected: Boolean,
    savedListsSelected: Boolean,
    addListSelected: Boolean,
    settingsSelected: Boolean,
    deviceCode: String,
    onHome: () -> Unit,
    onSearch: () -> Unit,
    onFavorites: () -> Unit,
    onEpg: () -> Unit,
    onSavedLists: () -> Unit,
    onAddList: () -> Unit,
    onSettings: () -> Unit,
    onExit: () -> Unit,
    homeFocusRequester: FocusRequester,
    searchFocusRequester: FocusRequester,
    favoritesFocusRequester: FocusRequester,
    settingsFocusRequester: FocusRequester,
    addListFocusRequester: FocusRequester,
    savedListsFocusRequester: FocusRequester,
    exitConfirmOpen: Boolean,
    content: @Composable () -> Unit,
) {
    // Held with remember so the same requester object survives recompositions. The focusProperties
    // links of Favoritos and Mis listas point at it, as does the initial-focus choice.
    val epgFocusRequester = remember { FocusRequester() }
    // This requester is also Ajustes' down neighbour, so it is the target the exit-confirm
    // onDispose uses to land focus back on Salir.
    val exitFocusRequester = remember { FocusRequester() }
    // The exit confirm that Salir opened gives focus back to Salir when it closes.
    if (exitConfirmOpen) DisposableEffect(Unit) { onDispose { runCatching { exitFocusRequester.requestFocus() } } }
    // Foco inicial, una sola vez: sobre el item de la sección actual
    // (HOME por defecto).
    val focusManager = LocalFocusManager.current
    // The drawer starts closed, so the rail first shows icons only, the narrow divider and the
    // backdrop that fades to transparent. NavigationDrawer drives this state from then on.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // The first true flag wins, in rail order. If homeSelected and epgSelected are both true,
    // Canales gets focus. If no flag is true, focus falls back to Canales.
    val initialFocus = when {
        homeSelected -> homeFocusRequester
        searchSelected -> searchFocusRequester
        favoritesSelected -> favoritesFocusRequester
        epgSelected -> epgFocusRequester
        savedListsSelected -> savedListsFocusRequester
        addListSelected -> addListFocusRequester
        settingsSelected -> settingsFocusRequester
        else -> homeFocusRequester
    }
    // Keyed on Unit, so the effect runs only after the first composition and uses the initialFocus
    // computed then. A later change of section updates the highlight but does not move focus.
    LaunchedEffect(Unit) {
        // Focus held anywhere else is cleared first, forced even if a node would refuse, so the
        // request below does not compete with it.
        focusManager.clearFocus(force = true)
        // requestFocus lanza si el nodo todavía no está adjunto; se ignora.
        runCatching { initialFocus.requestFocus() }
    }

    // drawerContent receives the current DrawerValue, and every child below gets drawerOpen
    // derived from it.
    NavigationDrawer(
        drawerState = drawerState,
        drawerContent = { drawerValue: DrawerValue ->
            val drawerOpen = drawerValue == DrawerValue.Open
            val railBackdrop = if (drawerOpen) {
                // Open: fully opaque at the start, easing to 0.92 alpha behind the labels.
                Brush.horizontalGradient(
                    listOf(Background, Background.copy(alpha = 0.92f)),
                )
            } else {
                // Collapsed: 0.82 alpha fading to transparent, so the narrow icon column blends
                // into the content behind it.
                Brush.horizontalGradient(
                    listOf(Background.copy(alpha = 0.82f), Color.Transparent),
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .background(railBackdrop)
                    .padding(horizontal = 10.dp, vertical = 16.dp)
                    .selectableGroup(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The chip sits above the focus chain. Canales sets no up neighbour, so pressing
                // Up from Canales is left to the default focus search.
                RailUserChip(deviceCode = deviceCode, expanded = drawerOpen)
                // The divider grows from 40.dp to 204.dp as the drawer opens.
                HorizontalDivider(drawerOpen)

                // ── Stack principal: Canales / Buscar / Favoritos / EPG ─────
                RailItem(
                    Icons.Outlined.LiveTv, "Canales", homeSelected, drawerOpen, onHome,
                    modifier = Modifier
                        .focusRequester(homeFocusRequester)
                        .focusProperties { down = searchFocusRequester },
                )
                // The middle items set both neighbours, but the ends of the chain set only one:
                // Canales sets only down and Salir sets only up.
                RailItem(
                    Icons.Outlined.Search, "Buscar", searchSelected, drawerOpen, onSearch,
                    modifier = Modifier
                        .focusRequester(searchFocusRequester)
                        .focusProperties {
                            up = homeFocusRequester
                            down = favoritesFocusRequester
                        },
                )
                RailItem(
                    Icons.Outlined.Star, "Favoritos", favoritesSelected, drawerOpen, onFavorites,
                    modifier = Modifier
                        .focusRequester(favoritesFocusRequester)
                        .focusProperties {
                            up = searchFocusRequester
                            down = epgFocusRequester
                        },
                )
                // EPG's requester is local, so its links work even though the caller never
                // receives it. Its down link jumps across the spacer to Mis listas.
                RailItem(
                    Icons.Outlined.Schedule, "EPG", epgSelected, drawerOpen, onEpg,
                    modifier = Modifier
                        .focusRequester(epgFocusRequester)
                        .focusProperties {
                            up = favoritesFocusRequester
                            down = savedListsFocusRequester
                        },
                )

                // Together with the spacer after Ajustes, this splits the leftover height into two
                // equal parts. For example, 200.dp of free height leaves 100.dp above Mis listas
                // and 100.dp above Salir.
                Spacer(Modifier.weight(1f))

                // ── Stack secundaria: Mis listas / Añadir / Ajustes ────────────
                RailItem(
                    Icons.AutoMirrored.Outlined.PlaylistPlay,
                    "Mis listas", savedListsSelected, drawerOpen, onSavedLists,
                    modifier = Modifier
                        .focusRequester(savedListsFocusRequester)
                        .focusProperties {
                            // The explicit up link takes D-pad Up across the empty gap straight
                            // back to EPG instead of relying on geometric search.
                            up = epgFocusRequester
                            down = addListFocusRequester
                        },
                )
                RailItem(
                    Icons.Outlined.Add, "Añadir", addListSelected, drawerOpen, onAddList,
                    modifier = Modifier
                        .focusRequester(addListFocusRequester)
                        .focusProperties {
                            up = savedListsFocusRequester
                            down = settingsFocusRequester
                        },
                )
                RailItem(
                    Icons.Outlined.Settings, "Ajustes", settingsSelected, drawerOpen, onSettings,
                    modifier = Modifier
                        .focusRequester(settingsFocusRequester)
                        .focusProperties {
                            up = addListFocusRequester
                            // Links into the locally held Salir requester, so the chain continues
                            // past the second spacer.
                            down = exitFocusRequester
                        },
                )

                Spacer(Modifier.weight(1f))
                // Salir always passes selected = false, so it never gets the selected colours or
                // the white border.
                RailItem(
                    Icons.Outlined.PowerSettingsNew, "Salir", false, drawerOpen, onExit,
                    modifier = Modifier
                        .focusRequester(exitFocusRequester)
                        .focusProperties { up = settingsFocusRequester },
                )
            }
        },
        content = content,
    )
}

/**
 * Shows an avatar-style chip: a NavigationDrawerItem with selected false and an empty onClick,
 * inside a Box marked canFocus = false. The circle holds the first character of deviceCode in
 * upper case, so "abc" gives "A" and an empty string gives an empty circle. The
 * NavigationDrawerScope receiver is needed because NavigationDrawerItem is an extension on that
 * scope.
 */
@Composable
private fun NavigationDrawerScope.RailUserChip(deviceCode: String, expanded: Boolean) {
    Box(
        modifier = Modifier
            .height(RAIL_ITEM_HEIGHT)
            .focusProperties { canFocus = false },
    ) {
        NavigationDrawerItem(
            selected = false,
            onClick = {},
            leadingContent = {
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .background(Color(0xFF2F80ED), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        deviceCode.take(1).uppercase(),
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontSize = 12.sp,
                            fontFamily = FontFamily.SansSerif,
                        ),
                        color = Color.White,
                    )
                }
            },
            colors = NavigationDrawerItemDefaults.colors(
                containerColor = Color.Transparent,
                contentColor = Color.White,
            ),
            modifier = Modifier.fillMaxHeight(),
        ) {
            // Collapsed, only the letter circle is shown. Expanded, the whole code appears on one
            // line and is ellipsized if too long.
            if (expanded) {
                Text(
                    deviceCode,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = 14.sp,
                        fontFamily = FontFamily.SansSerif,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Declared on ColumnScope so align can centre the 1.dp line in the theme Border colour inside the
 * rail column.
 */
@Composable
private fun ColumnScope.HorizontalDivider(expanded: Boolean) {
    Spacer(
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .padding(vertical = 4.dp)
            .width(if (expanded) 204.dp else 40.dp)
            .height(1.dp)
            .background(Border),
    )
}

/**
 * Item del rail. Usa `NavigationDrawerItem` de Material3 TV con:
 *   - shape = RAIL_ITEM_SHAPE, igual que el recorte del contenedor.
 *   - Borde blanco cuando el item está seleccionado y enfocado.
 *   - Label visible SOLO cuando el drawer está expandido; cuando colapsa,
 *     queda sólo el icono.
 */
@Composable
private fun NavigationDrawerScope.RailItem(
    vector: ImageVector,
    label: String,
    selected: Boolean,
    expanded: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // DPAD-Right sobre un item ejecuta su onClick sin consumir el evento.
    val focused = remember { mutableStateOf(false) }
    // Recomputed on each recomposition from focused, which onFocusChanged updates below. A
    // selected item that loses focus drops the border but keeps the primary selected colours.
    val borderModifier = if (selected && focused.value) {
        Modifier.border(2.dp, Color.White, RAIL_ITEM_SHAPE)
    } else {
        Modifier
    }
    // The caller's modifier goes first, so its focusRequester and focusProperties sit on this Box
    // around the inner item. clip comes before the border, so the border is drawn inside the
    // rounded shape.
    Box(
        modifier = modifier
            .height(RAIL_ITEM_HEIGHT)
            .clip(RAIL_ITEM_SHAPE)
            .then(borderModifier)
            .onFocusChanged { focused.value = it.isFocused }
            .onPreviewKeyEvent { event ->
                if (event.key == Key.DirectionRight &&
                    event.type == KeyEventType.KeyDown &&
                    event.nativeKeyEvent.repeatCount == 0
                ) {
                    // Holding the right key produces repeats with repeatCount above 0, and those
                    // are skipped, so one press gives exactly one onClick.
                    onClick()
                }
                // Returning false lets the same key event carry on, so focus can still move right,
                // out of the rail, after the click.
                false
            },
    ) {
        // selected and onClick are passed on unchanged, so the select key and DPAD-Right call the
        // same callback. When collapsed, the label goes into the icon's contentDescription
        // instead. A focused item that is not selected turns white with black content. A selected
        // item stays primary whether focused or not, which is why the white border is its only
        // focus cue.
        NavigationDrawerItem(
            selected = selected,
            onClick = onClick,
            leadingContent = {
                Icon(vector, contentDescription = if (expanded) null else label, modifier = Modifier.size(20.dp))
            },
            colors = NavigationDrawerItemDefaults.colors(
                containerColor = Color.Transparent,
                contentColor = Color.White,
                focusedContainerColor = Color.White,
                focusedContentColor = Color.Black,
                selectedContainerColor = MaterialTheme.colorScheme.primary,
                selectedContentColor = Color.White,
                focusedSelectedContainerColor = MaterialTheme.colorScheme.primary,
                focusedSelectedContentColor = Color.White,
            ),
            modifier = Modifier.fillMaxHeight(),
            shape = NavigationDrawerItemDefaults.shape(RAIL_ITEM_SHAPE),
        ) {
            if (expanded) {
                Text(
                    label,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = 14.sp,
                        fontFamily = FontFamily.SansSerif,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
fun VerticalDivider() {
    // Draws a full-height 1.dp line in the theme Border colour, with no focus handling.
    Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(Border))
}

/**
 * Shows a blocking confirm card: Cancelar calls onDismiss and Salir calls onConfirm. The dialog
 * only reports the choice and leaves closing itself to the caller.
 */
@Composable
fun ExitConfirmDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Mantiene el foco dentro del diálogo: el contenedor cancela cualquier
    // salida de foco (`exit` devuelve `FocusRequester.Cancel`) y el foco
    // inicial va al botón de cancelar.
    val cancelFocusRequester = remember { FocusRequester() }
    // Runs once when the dialog enters composition. Any exception from requestFocus is swallowed,
    // leaving focus where it was.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        runCatching { cancelFocusRequester.requestFocus() }
    }

    // A full-screen backdrop is drawn over whatever is behind it, with the card centred on top.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xCC000000)),
        contentAlignment = Alignment.Center,
    ) {
        // exit = Cancel on this focusGroup stops any D-pad move that would leave the card, so
        // focus can only move between the two buttons.
        Column(
            modifier = Modifier
                .width(360.dp)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp))
                .border(1.dp, Border, RoundedCornerShape(14.dp))
                .focusProperties { exit = { FocusRequester.Cancel } }
                .focusGroup()
                .padding(24.dp),
        ) {
            Text("¿Quieres salir?", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface)
            Spacer(Modifier.height(20.dp))
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // focusedScale = 1f keeps a focused button at its normal size. Both buttons take
                // weight(1f): the 360.dp card minus 48.dp of padding and the 12.dp gap leaves
                // 300.dp, which is 150.dp each.
                Button(
                    onClick = onDismiss,
                    scale = ButtonDefaults.scale(focusedScale = 1f),
                    colors = ButtonDefaults.colors(
                        containerColor = Color.Transparent,
                        contentColor = MaterialTheme.colorScheme.onSurface,
                    ),
                    modifier = Modifier.weight(1f).focusRequester(cancelFocusRequester),
                ) { Text("Cancelar") }
                // Salir uses the default Button colours, unlike the transparent Cancelar. Focus
                // still starts on Cancelar, so pressing select straight away dismisses the dialog.
                Button(
                    onClick = onConfirm,
                    scale = ButtonDefaults.scale(focusedScale = 1f),
                    modifier = Modifier.weight(1f),
                ) { Text("Salir") }
            }
        }
    }
}
