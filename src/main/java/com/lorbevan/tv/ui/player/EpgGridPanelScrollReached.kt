/*
 * Returns true once the scroll value is above zero, or at once when the target itself is 0.
 */
package com.lorbevan.tv.ui.player

internal fun isScrollReached(value: Int, targetPx: Int): Boolean = value > 0 || targetPx == 0
