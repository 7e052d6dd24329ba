/*
 * Binds a saved playlist's id to a delete callback and exposes it as a no-argument function.
 */
package com.lorbevan.tv.ui.pairing

import com.lorbevan.tv.data.settings.SavedPlaylist

internal class DeleteAction(
    private val onDelete: (String) -> Unit,
    private val list: SavedPlaylist,
) : () -> Unit {
    override fun invoke() = onDelete(list.id)
}
