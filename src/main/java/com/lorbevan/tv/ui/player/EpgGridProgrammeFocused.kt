package com.lorbevan.tv.ui.player

import androidx.compose.runtime.MutableState

import com.lorbevan.tv.data.epg.EpgProgramme
import com.lorbevan.tv.data.model.Channel

/**
 * The row's channel is captured here, so focusing a programme also records the channel it belongs
 * to.
 */
internal fun epgGridProgrammeFocused(
    channel: Channel,
    focusedChannel: MutableState<Channel?>,
    focusedProgramme: MutableState<EpgProgramme?>,
): (EpgProgramme) -> Unit = { programme ->
    focusedChannel.value = channel
    focusedProgramme.value = programme
}
