package com.lorbevan.tv.data.model

/**
 * Fuente de datos para IPTV.
 *
 * - M3u: URL que devuelve un archivo .m3u (o texto m3u)
 * - Xtream: credenciales tipo cuenta de proveedor IPTV (user/pass/host)
 * - Raw: ya tienes el contenido m3u cargado en memoria (texto)
 */
sealed interface PlaylistSource {
    data class M3u(val url: String) : PlaylistSource
    /**
     * Raw holds the whole playlist text, so equality compares the full content.
     */
    data class Raw(val m3uText: String) : PlaylistSource
    data class Xtream(
        val host: String,
        val username: String,
        val password: String
    ) : PlaylistSource
}
