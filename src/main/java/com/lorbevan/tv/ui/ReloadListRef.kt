/*
 * Function object that forwards each SavedPlaylist it receives to the view model's reloadList.
 */
package com.lorbevan.tv.ui

import com.lorbevan.tv.data.settings.SavedPlaylist
import com.lorbevan.tv.ui.channels.ChannelListViewModel

private class ReloadListRef(private val receiver: ChannelListViewModel) : (SavedPlaylist) -> Unit {
    override fun invoke(playlist: SavedPlaylist) { receiver.reloadList(playlist) }
}
