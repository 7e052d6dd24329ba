/*
 * Wraps a list and its selection callback as a no-argument click action.
 */
package com.lorbevan.tv.ui.channels

internal class ListSelectAction(private val onListSelected: (LoadedList) -> Unit, private val list: LoadedList) : Function0<Unit> {
    override fun invoke() {
        this.onListSelected(list)
    }
}
