/*
 * Action that passes the wrapped country node's name, not the node itself, to the selection
 * callback.
 */
package com.lorbevan.tv.ui.player

import com.lorbevan.tv.data.model.CountryNode

private class CountryActivateAction(
    private val onCountrySelected: (String) -> Unit,
    private val node: CountryNode,
) : () -> Unit {
    override fun invoke() {
        onCountrySelected(node.name)
    }
}
