/*
 * Animates scrolling to target after rounding it and clamping it to 0..maxValue. For example,
 * 1200.6 with a maxValue of 900 scrolls to 900.
 */
package com.lorbevan.tv.ui.player

import androidx.compose.foundation.ScrollState
import kotlin.math.roundToInt

internal suspend fun scrollToTarget(scrollState: ScrollState, target: Float) {
    scrollState.animateScrollTo(target.roundToInt().coerceIn(0, scrollState.maxValue))
}
