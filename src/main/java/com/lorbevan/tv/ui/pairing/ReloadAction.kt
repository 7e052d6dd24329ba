/*
 * Binds a whole saved playlist to a reload callback and exposes it as a no-argument function.
 */
package com.lorbevan.tv.ui.pairing

import com.lorbevan.tv.data.settings.SavedPlaylist

internal class ReloadAction(
    private val onReload: (SavedPlaylist) -> Unit,
    private val list: SavedPlaylist,
) : () -> Unit {
    override fun invoke() = onReload(list)
}
