package com.lorbevan.tv.data.settings

import com.lorbevan.tv.data.model.PlaylistSource

/**
 * Playlist salva, com nome e a [source] de onde ela é obtida.
 */
data class SavedPlaylist(
    val id: String,
    val name: String,
    val source: PlaylistSource,
)
