/*
 * Renders the row at a given index in a lazy list of saved playlists. It reads that playlist, its
 * account info and whether it is selected or being renamed. It wraps each list-level callback in
 * an action bound to the playlist and picks the focus targets above and below, then passes
 * everything to CompactListRow. rowFocuses needs one requester per row.
 */
package com.lorbevan.tv.ui.pairing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.lorbevan.tv.data.model.XtreamAccountInfo
import com.lorbevan.tv.data.settings.SavedPlaylist

class SavedListsItemContent(
    private val items: List<SavedPlaylist>,
    private val accountInfoById: Map<String, XtreamAccountInfo?>,
    private val selectedIds: Set<String>,
    private val renamingId: String?,
    private val onStartRename: (String) -> Unit,
    private val onConfirmRename: (String, String) -> Unit,
    private val onToggleSelected: (String, Boolean) -> Unit,
    private val onDelete: (String) -> Unit,
    private val onReload: (SavedPlaylist) -> Unit,
    private val rowFocuses: List<FocusRequester>,
    private val cardFocusRequester: FocusRequester,
    private val lists: List<SavedPlaylist>,
    private val nextCardFocus: FocusRequester,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val list = items[index]
        // Every row except the first gets a divider above it.
        if (index > 0) RowDivider()
        val info = accountInfoById[list.id]
        val isSelected = list.id in selectedIds
        val isRenaming = renamingId == list.id
        // Each action is remembered and keyed on both the callback and the playlist, so it is
        // rebuilt only when either one changes.
        val onStartRename = remember(onStartRename, list) { StartRenameAction(onStartRename, list) }
        val onConfirmRename = remember(onConfirmRename, list) { ConfirmRenameAction(onConfirmRename, list) }
        val onToggleSelected = remember(onToggleSelected, list) { ToggleSelectedAction(onToggleSelected, list) }
        val onDelete = remember(onDelete, list) { DeleteAction(onDelete, list) }
        val onReload = remember(onReload, list) { ReloadAction(onReload, list) }
        // The first row sends focus up to the card, and the others go to the row above: index 2
        // goes to rowFocuses[1].
        val goUp = if (index == 0) cardFocusRequester else rowFocuses[index - 1]
        // The last row sends focus down to the next card, and every other row goes to the row
        // below it.
        val goDown = if (index == lists.lastIndex) nextCardFocus else rowFocuses[index + 1]
        CompactListRow(
            list, info, isSelected, isRenaming,
            onStartRename, onConfirmRename, onToggleSelected, onDelete, onReload,
            rowFocuses[index], goUp, goDown,
        )
    }
}
