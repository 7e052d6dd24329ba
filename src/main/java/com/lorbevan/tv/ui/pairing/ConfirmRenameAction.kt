/*
 * Binds a saved playlist's id to a rename callback, so only the new name remains to supply.
 */
package com.lorbevan.tv.ui.pairing

import com.lorbevan.tv.data.settings.SavedPlaylist

internal class ConfirmRenameAction(
    private val onConfirmRename: (String, String) -> Unit,
    private val list: SavedPlaylist,
) : (String) -> Unit {
    override fun invoke(newName: String) = onConfirmRename(list.id, newName)
}
