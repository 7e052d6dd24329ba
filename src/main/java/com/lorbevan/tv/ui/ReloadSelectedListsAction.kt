/*
 * No-argument callable that keeps a coroutine scope, the channel list view model and the settings
 * repository, and passes all three to reloadSelectedLists each time it is invoked.
 */
package com.lorbevan.tv.ui

import com.lorbevan.tv.data.settings.SettingsRepository
import com.lorbevan.tv.ui.channels.ChannelListViewModel
import kotlinx.coroutines.CoroutineScope

private class ReloadSelectedListsAction(
    private val scope: CoroutineScope,
    private val channelListViewModel: ChannelListViewModel,
    private val settingsRepository: SettingsRepository,
) : () -> Unit {
    override fun invoke() {
        reloadSelectedLists(
            scope = scope,
            channelListViewModel = channelListViewModel,
            settingsRepository = settingsRepository,
        )
    }
}
