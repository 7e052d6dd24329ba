package com.lorbevan.tv.ui.channels

/**
 * Enumerates four focus zones, from the list column through country and group to channels.
 */
enum class FocusZone { LIST, COUNTRY, GROUP, CHANNELS }
