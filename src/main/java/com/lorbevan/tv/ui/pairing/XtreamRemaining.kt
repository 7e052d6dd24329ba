/*
 * Holds time left as whole days and hours, with a nullable percentage that readers must check
 * before use.
 */
package com.lorbevan.tv.ui.pairing

internal data class XtreamRemaining(val days: Long, val hours: Long, val percentRemaining: Int?)
