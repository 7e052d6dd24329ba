/*
 * Holds account dates as epoch seconds and connection counts; any field may be null.
 */
package com.lorbevan.tv.data.model

data class XtreamAccountInfo(
    val expDateEpochSeconds: Long?,
    val createdAtEpochSeconds: Long?,
    val activeConnections: Int?,
    val maxConnections: Int?
)
