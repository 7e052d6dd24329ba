/*
 * Returns true for every channel list state except Loading.
 */
package com.lorbevan.tv.ui

import com.lorbevan.tv.ui.channels.ChannelListUiState

private suspend fun isLoaded(state: ChannelListUiState): Boolean = state !is ChannelListUiState.Loading
