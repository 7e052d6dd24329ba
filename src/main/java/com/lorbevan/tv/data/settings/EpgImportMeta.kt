package com.lorbevan.tv.data.settings

/**
 * Metadados que prendem um batch de EPG à janela de tempo e às fontes + canais
 * de onde ele veio.
 */
data class EpgImportMeta(
    val batchId: Long,
    val windowStartMillis: Long,
    val windowEndMillis: Long,
    val sourceIds: Set<String>,
    val channelIds: Set<String>,
)
