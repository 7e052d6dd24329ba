/*
 * Describes one selectable audio track by its Media3 group and position; indexInGroup must lie in
 * 0 until group.length.
 */
package com.lorbevan.tv.ui.player

import androidx.media3.common.TrackGroup

internal data class AudioTrackOption(
    val group: TrackGroup,
    val indexInGroup: Int,
    val label: String,
    val isSelected: Boolean
)
