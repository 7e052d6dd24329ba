package com.lorbevan.tv.data.playlist

import com.lorbevan.tv.data.model.Channel
import com.lorbevan.tv.data.model.PlaylistSource
import com.lorbevan.tv.data.model.XtreamAccountInfo
import java.security.NoSuchAlgorithmException

/**
 * Contrato do repositório de playlists.
 */
interface PlaylistRepository {
    @Throws(PlaylistFetchException::class, NoSuchAlgorithmException::class)
    suspend fun fetch(source: PlaylistSource): List<Channel>

    /**
     * Busca os dados da conta Xtream.
     */
    suspend fun fetchAccountInfo(source: PlaylistSource.Xtream): XtreamAccountInfo?
}
