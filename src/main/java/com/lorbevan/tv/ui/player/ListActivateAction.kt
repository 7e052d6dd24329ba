/*
 * Action that passes the loaded list's id to the selection callback when invoked, as on a button
 * press.
 */
package com.lorbevan.tv.ui.player

import com.lorbevan.tv.ui.channels.LoadedList

internal class ListActivateAction(
    private val onListSelected: (String) -> Unit,
    private val list: LoadedList,
) : () -> Unit {
    override fun invoke() {
        onListSelected(list.id)
    }
}
