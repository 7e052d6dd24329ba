package com.lorbevan.tv.data.epg

/**
 * In milliseconds, 6h is 21,600,000 and 3d is 259,200,000.
 */
private const val WINDOW_BEFORE_MILLIS = 6 * 60 * 60 * 1000L   // 6h behind now
private const val WINDOW_AFTER_MILLIS = 3 * 24 * 60 * 60 * 1000L  // 3d ahead
private const val BATCH_SIZE = 500
