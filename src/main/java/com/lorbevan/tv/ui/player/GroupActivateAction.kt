/*
 * Action that hands the group entry's key string to the selection callback; the entry's channel
 * list is not used here.
 */
package com.lorbevan.tv.ui.player

import com.lorbevan.tv.data.model.Channel

private class GroupActivateAction(
    private val onGroupSelected: (String) -> Unit,
    private val entry: Map.Entry<String, List<Channel>>,
) : () -> Unit {
    override fun invoke() {
        onGroupSelected(entry.key)
    }
}
