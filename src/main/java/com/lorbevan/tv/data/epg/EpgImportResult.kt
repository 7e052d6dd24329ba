/*
 * Holds the outcome and time window of one guide import.
 */
package com.lorbevan.tv.data.epg

data class EpgImportResult(
    val success: Boolean,
    val importedCount: Int,
    val batchId: Long,
    val windowStartMillis: Long,
    val windowEndMillis: Long,
)
