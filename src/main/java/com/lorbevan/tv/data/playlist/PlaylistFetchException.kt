package com.lorbevan.tv.data.playlist

/**
 * Falha ao obter uma playlist.
 */
class PlaylistFetchException(message: String, cause: Throwable? = null) : Exception(message, cause)
