/*
 * Pairs an optional server and user, visible only within this file.
 */
package com.lorbevan.tv.ui.player

private data class ConnectionInfo(
    val server: String?,
    val user: String?,
)
