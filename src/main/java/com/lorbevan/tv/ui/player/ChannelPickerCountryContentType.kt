package com.lorbevan.tv.ui.player

import com.lorbevan.tv.data.model.CountryNode

// Looks up the item but assigns no content type.
internal fun channelPickerCountryContentType(items: List<CountryNode>): (Int) -> Any? = { index -> items[index]; null }
