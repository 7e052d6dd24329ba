/*
 * Models what the phone sends once pairing completes: a playlist source or an EPG URL.
 */
package com.lorbevan.tv.data.pairing

import com.lorbevan.tv.data.model.PlaylistSource

sealed interface PairingPayload {
    data class List(val source: PlaylistSource) : PairingPayload
    data class Epg(val url: String) : PairingPayload
}
