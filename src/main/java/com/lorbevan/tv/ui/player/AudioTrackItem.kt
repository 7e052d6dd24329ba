/*
 * Renders the audio track at index as an OptionButton whose click reports that track.
 */
package com.lorbevan.tv.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun AudioTrackItem(
    scope: LazyItemScope,
    index: Int,
    items: List<AudioTrackOption>,
    audioDisabled: Boolean,
    onAudioTrackSelected: (AudioTrackOption) -> Unit,
) {
    val option = items[index]
    // Never shows as selected while audio is disabled; the click lambda is remembered per callback
    // and option.
    OptionButton(
        option.label,
        !audioDisabled && option.isSelected,
        remember(onAudioTrackSelected, option) {
            { onAudioTrackSelected(option) }
        },
    )
}
