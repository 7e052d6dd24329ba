/*
 * Builds the focusable bordered card used for the pairing screen's lists, the EPG-source card
 * built on it, and its compact delete rows, plus small helpers that launch repository writes on a
 * caller's coroutine scope. EpgListsCard reads the repository from the application, collects the
 * Pro flag and EPG sources as state, and hands each row its own focus requester. D-pad navigation
 * runs from the card down into the rows, between neighbouring rows, and back up to the caller's
 * focusUp target. Repository writes are fired with launch and are not awaited, so callbacks such
 * as onDone run before the write finishes.
 */
package com.lorbevan.tv.ui.pairing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.lorbevan.tv.data.settings.SettingsRepository
import com.lorbevan.tv.ui.theme.Border
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import com.lorbevan.tv.LorbeVanApplication
import com.lorbevan.tv.data.settings.EpgSource
import com.lorbevan.tv.ui.theme.GradientButton
import com.lorbevan.tv.ui.theme.ErrorColor

/** Collapses the expanded state if it is set, otherwise runs [onExpand] or [onFallback] depending on [hasKeys]. */
private fun toggleSavedLists(
    hasKeys: Boolean,
    onExpand: () -> Unit,
    onFallback: () -> Unit,
    expandedState: MutableState<Boolean>,
) {
    // The delegated var reads and writes expandedState.value, so setting it to false here changes
    // the caller's state directly.
    var savedListsExpanded by expandedState
    // Collapsing takes priority: when the list is already expanded, neither callback runs,
    // whatever hasKeys is.
    when {
        savedListsExpanded -> savedListsExpanded = false
        hasKeys -> onExpand()
        else -> onFallback()
    }
}

/** Clears the pending rename and persists the new display name. */
private fun renameList(
    scope: CoroutineScope,
    renamingState: MutableState<String?>,
    repository: SettingsRepository,
    id: String,
    newName: String,
) {
    // The rename state is cleared at once, before the launched rename has finished persisting.
    renamingState.value = null
    scope.launch { repository.rename(id, newName) }
}

/** Persists a visibility flip, then runs [onDone]. */
private fun updateListVisibility(
    scope: CoroutineScope,
    onDone: () -> Unit,
    repository: SettingsRepository,
    id: String,
    public: Boolean,
) {
    // setSelected is given the public flag as its second argument, and onDone runs right after the
    // launch without waiting for it to complete.
    scope.launch { repository.setSelected(id, public) }
    onDone()
}

/** Deletes one saved list, then runs [onDone]. */
private fun deleteList(
    scope: CoroutineScope,
    onDone: () -> Unit,
    repository: SettingsRepository,
    id: String,
) {
    // The delete is only launched, so onDone can run while the list is still stored.
    scope.launch { repository.delete(id) }
    onDone()
}

/**
 * A list card: bordered surface whose border turns white and thicker while the
 * card itself holds focus, with optional explicit up/down focus neighbours.
 */
@Composable
internal fun ListsCard(
    title: String,
    trailing: @Composable () -> Unit,
    cardFocusRequester: FocusRequester,
    cardUpTarget: FocusRequester?,
    cardDownTarget: FocusRequester?,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // This tracks focus on the card itself, so the border stays thin while a child inside the
    // card, such as a row button, holds focus.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, shape)
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) Color.White else Border,
                shape = shape,
            )
            .focusRequester(cardFocusRequester)
            .onFocusChanged { focused = it.isFocused }
            .focusProperties {
                // A null target leaves that direction unset, so the default focus search picks the
                // neighbour.
                cardUpTarget?.let { this.up = it }
                cardDownTarget?.let { this.down = it }
            }
            .focusable()
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onBackground)
            trailing()
        }
        Spacer(Modifier.height(6.dp))
        // weight(1f) gives the content the height left under the header row, when the card has a
        // bounded height.
        Column(modifier = Modifier.weight(1f)) {
            content()
        }
    }
}

/**
 * Shows EPG sources with a delete button on each row for Pro users, or an upgrade prompt
 * otherwise. It wires the card's focus up to focusUp, down to the first row and right to
 * initialFocus.
 */
@Composable
@Suppress("UNUSED_PARAMETER")
private fun EpgListsCard(
    onEnableProFeature: () -> Unit,
    initialFocus: FocusRequester,
    validateLists: suspend (List<com.lorbevan.tv.data.settings.SavedPlaylist>) -> Unit,
    triggerValidation: Boolean,
    focusUp: FocusRequester,
    focusDown: FocusRequester,
) {
    val context = LocalContext.current
    // The cast assumes the application object is a LorbeVanApplication, and this is where the
    // repository comes from.
    val repository = (context.applicationContext as LorbeVanApplication).settingsRepository
    val scope = rememberCoroutineScope()
    val isPro by repository.isPro.collectAsState(initial = false)
    val epgSources by remember { repository.epgSources }.collectAsState(initial = emptyList())

    // Keyed on the count, so the requesters are rebuilt only when a source is added or removed. A
    // same-size change to the list keeps the existing requesters.
    val rowFocus = remember(epgSources.size) {
        List(epgSources.size) { FocusRequester() }
    }

    ListsCard(
        title = "Lista EPG",
        cardFocusRequester = remember { FocusRequester() }, cardUpTarget = null, cardDownTarget = null,
        trailing = {
            if (isPro) {
                // The counter reads, for example, "2 / N", where N is the repository's
                // MAX_EPG_SOURCES.
                Text(
                    text = "${epgSources.size} / ${SettingsRepository.MAX_EPG_SOURCES}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        modifier = Modifier.focusProperties {
            up = focusUp
            // With three sources, down goes to rowFocus[0]. With none, it falls through to
            // focusDown.
            down = rowFocus.firstOrNull() ?: focusDown
            right = initialFocus
        }
    ) {
        // The rows are hidden for non-Pro users, but rowFocus is still sized from the collected
        // sources.
        if (!isPro) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "La guía EPG es una función Pro.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(12.dp))
                // The upgrade button takes the first row's focus slot when one exists
                GradientButton("Hazte Pro", onClick = onEnableProFeature, modifier = rowFocus.firstOrNull()?.let {
                    Modifier
                        .focusRequester(it)
                        .focusProperties { up = focusUp }
                } ?: Modifier)
            }
        } else {
            // This branch has no focusable element, so the card's down falls back to focusDown
            // here.
            if (epgSources.isEmpty()) {
                Text(
                    text = "Sin fuentes todavía.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                // Rows chain vertically. With three rows, row 0 goes up to focusUp, row 1 goes up
                // to rowFocus[0] and down to rowFocus[2], and row 2 gets no explicit down target.
                epgSources.forEachIndexed { index, source ->
                    if (index > 0) RowDivider()
                    // The remember is keyed on source, so a row whose source changes gets a delete
                    // lambda for the new id.
                    val onDelete: () -> Unit = remember(scope, repository, source) {
                        {
                            scope.launch {
                                repository.deleteEpgSource(source.id)
                            }
                        }
                    }
                    CompactEpgRow(
                        source = source,
                        onDelete = onDelete,
                        rowFocusRequester = rowFocus.getOrNull(index),
                        upTarget = if (index == 0) focusUp else rowFocus[index - 1],
                        downTarget = if (index == epgSources.lastIndex) null else rowFocus[index + 1]
                    )
                }
            }
        }
    }
}

/**
 * Shows one EPG source name, ellipsised to a single line, beside a delete button that carries the
 * row's focus requester and its up/down links.
 */
@Composable
internal fun CompactEpgRow(
    source: EpgSource,
    onDelete: () -> Unit,
    rowFocusRequester: FocusRequester?,
    upTarget: FocusRequester,
    downTarget: FocusRequester?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = source.name,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(modifier = Modifier.width(12.dp))
        // The modifier is rebuilt only when the requester or either target changes, so the focus
        // links stay stable across recompositions.
        val rowFocusModifier = remember(rowFocusRequester, upTarget, downTarget) {
            Modifier
                .let { if (rowFocusRequester != null) it.focusRequester(rowFocusRequester) else it }
                .focusProperties {
                    up = upTarget
                    // With no down target, as on the last row, down is left to the default focus
                    // search.
                    if (downTarget != null) {
                        down = downTarget
                    }
                }
        }
        RowTextButton(
            text = "Eliminar",
            color = ErrorColor,
            onClick = onDelete,
            modifier = rowFocusModifier
        )
    }
}
