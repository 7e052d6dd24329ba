/*
 * Pairs an optional server and user.
 */
package com.lorbevan.tv.ui.player

internal data class ConnectionInfo(
    val server: String?,
    val user: String?,
)
