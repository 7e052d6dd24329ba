/*
 * Three fixed source kinds, whose ordinals follow declaration order.
 */
package com.lorbevan.tv.ui.pairing

enum class SourceMode { M3U, XTREAM, EPG }
