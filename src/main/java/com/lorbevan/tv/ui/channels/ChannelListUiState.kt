/*
 * Represents the channel screen as loading, loaded lists that may be refreshing, or an error.
 */
package com.lorbevan.tv.ui.channels

sealed interface ChannelListUiState {
    data object Loading : ChannelListUiState
    data class Loaded(val lists: List<LoadedList>, val isRefreshing: Boolean = false) : ChannelListUiState
    data class Error(val message: String) : ChannelListUiState
}
