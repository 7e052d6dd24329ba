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
import com.lorbevan.tv.ui.theme.border
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Collapses the expanded state if it is set, otherwise runs [onExpand] or [onFallback] depending on [hasKeys]. */
private fun toggleSavedLists(
    hasKeys: Boolean,
    onExpand: () -> Unit,
    onFallback: () -> Unit,
    expandedState: MutableState<Boolean>,
) {
    // The delegate reads and writes expandedState, so the assignment below collapses the shared
    // state rather than a local copy.
    var savedListsExpanded by expandedState
    when {
        // Collapsing takes priority over hasKeys, so a second toggle always closes the lists even
        // if the keys are gone by then.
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
    // The pending rename is cleared before the write starts, so the editor closes at once while
    // the name is saved in the background.
    renamingState.value = null
    scope.launch { repository.renameSavedList(id, newName) }
}

/** Persists a visibility flip, then runs [onDone]. */
private fun updateListVisibility(
    scope: CoroutineScope,
    onDone: () -> Unit,
    repository: SettingsRepository,
    id: String,
    public: Boolean,
) {
    scope.launch { repository.setSavedListPublic(id, public) }
    // This runs right after the launch, not after the write finishes, so onDone cannot rely on the
    // new flag being stored yet.
    onDone()
}

/** Deletes one saved list, then runs [onDone]. */
private fun deleteList(
    scope: CoroutineScope,
    onDone: () -> Unit,
    repository: SettingsRepository,
    id: String,
) {
    scope.launch { repository.deleteSavedList(id) }
    // As with the visibility flip, onDone runs before the delete has completed.
    onDone()
}

/**
 * A list card: bordered surface whose border turns white and thicker while the
 * card itself holds focus, with optional explicit up/down focus neighbours.
 */
@Composable
private fun ListsCard(
    title: String,
    trailing: @Composable () -> Unit,
    cardFocusRequester: FocusRequester,
    cardUpTarget: FocusRequester?,
    cardDownTarget: FocusRequester?,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // This is set from isFocused rather than hasFocus, so the border highlights only while the
    // card itself is focused, not a child inside it.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, shape)
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) Color.White else border,
                shape = shape,
            )
            .focusRequester(cardFocusRequester)
            .onFocusChanged { focused = it.isFocused }
            .focusProperties {
                // A null target keeps the default directional search for that direction.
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
        // The content fills the height left under the title row and the spacer.
        Column(modifier = Modifier.weight(1f)) {
            content()
        }
    }
}
