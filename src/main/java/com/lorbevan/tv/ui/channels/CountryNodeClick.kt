/*
 * Builds a click callback that passes the node's name to onCountrySelected.
 */
package com.lorbevan.tv.ui.channels

import com.lorbevan.tv.data.model.CountryNode

fun CountryNodeClick(onCountrySelected: (String) -> Unit, node: CountryNode): () -> Unit = { onCountrySelected(node.name) }
