/*
 * Holds one playlist channel; buildCountryNodes files a null groupTitle under "Sin categoría".
 */
package com.lorbevan.tv.data.model

data class Channel(
    val id: String,
    val name: String,
    val streamUrl: String,
    val logoUrl: String?,
    val groupTitle: String?,
    val epgChannelId: String? = null
)
