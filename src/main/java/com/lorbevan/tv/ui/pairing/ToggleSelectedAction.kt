/*
 * Binds a saved playlist's id to a selection callback, so only the new selected state remains to
 * pass.
 */
package com.lorbevan.tv.ui.pairing

import com.lorbevan.tv.data.settings.SavedPlaylist

internal class ToggleSelectedAction(
    private val onToggleSelected: (String, Boolean) -> Unit,
    private val list: SavedPlaylist,
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) = onToggleSelected(list.id, selected)
}
