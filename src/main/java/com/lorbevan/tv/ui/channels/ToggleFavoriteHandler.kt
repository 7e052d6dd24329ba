/*
 * Builds a per-channel favorite toggle. For each channel it passes the scope, the repository and
 * the favorite-ids State holder to toggleFavorite.
 */
package com.lorbevan.tv.ui.channels

import androidx.compose.runtime.State
import com.lorbevan.tv.data.model.Channel
import com.lorbevan.tv.data.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope

fun ToggleFavoriteHandler(scope: CoroutineScope, settingsRepository: SettingsRepository, favoriteIds: State<Set<String>>): (Channel) -> Unit = { channel -> toggleFavorite(scope, settingsRepository, favoriteIds, channel) }
