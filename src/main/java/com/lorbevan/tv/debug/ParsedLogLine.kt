/*
 * Holds the four fields the overlay regex captures from one logcat line.
 */
package com.lorbevan.tv.debug

internal class ParsedLogLine(
    val time: String,
    val priority: Char,
    val tag: String,
    val message: String,
)
