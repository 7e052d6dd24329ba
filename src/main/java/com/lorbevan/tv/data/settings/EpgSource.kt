package com.lorbevan.tv.data.settings

/**
 * Fonte de guia (EPG/XMLTV).
 */
data class EpgSource(
    val id: String,
    val name: String,
    val url: String,
)
