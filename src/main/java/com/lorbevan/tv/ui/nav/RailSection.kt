/*
 * Enumerates the seven navigation rail sections, from HOME to SETTINGS.
 */
package com.lorbevan.tv.ui.nav

enum class RailSection {
    HOME,
    SEARCH,
    FAVORITES,
    EPG,
    SAVED_LISTS,
    ADD_LIST,
    SETTINGS,
}
