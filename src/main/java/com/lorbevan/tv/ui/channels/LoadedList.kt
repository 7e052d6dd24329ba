/*
 * Holds one loaded channel list, its channels and any error, with country nodes built lazily on
 * first use.
 */
package com.lorbevan.tv.ui.channels

import com.lorbevan.tv.data.model.Channel
import com.lorbevan.tv.data.model.CountryNode
import com.lorbevan.tv.data.model.buildCountryNodes

data class LoadedList(
    val id: String,
    val name: String,
    val channels: List<Channel>,
    val error: String?,
) {
    val countryNodes: List<CountryNode> by lazy { buildCountryNodes(channels) }
}
