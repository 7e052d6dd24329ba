/*
 * Closed set of player states; Reconnecting carries its attempt number, Failed its message.
 */
package com.lorbevan.tv.ui.player

internal sealed interface PlayerUiState {
    data object Loading : PlayerUiState
    data object Playing : PlayerUiState
    data class Reconnecting(val attempt: Int) : PlayerUiState
    data class Failed(val message: String) : PlayerUiState
}
