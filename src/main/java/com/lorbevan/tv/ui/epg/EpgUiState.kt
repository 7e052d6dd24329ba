/*
 * Models the EPG screen states: not loaded, importing with a progress count, a ready time window
 * listing the channels that have data, or an error.
 */
package com.lorbevan.tv.ui.epg

sealed interface EpgUiState {
    data object NotLoaded : EpgUiState

    data class Importing(val count: Int) : EpgUiState

    data class Ready(
        val channelIdsWithData: Set<String>,
        val windowStartMillis: Long,
        val windowEndMillis: Long,
    ) : EpgUiState

    data class Error(val message: String) : EpgUiState
}
