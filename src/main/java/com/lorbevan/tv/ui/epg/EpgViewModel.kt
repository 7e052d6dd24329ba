package com.lorbevan.tv.ui.epg

/**
 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; both limits use this value.
 */
private const val CACHE_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000L

private const val MIN_REMAINING_COVERAGE_MILLIS = 24 * 60 * 60 * 1000L
