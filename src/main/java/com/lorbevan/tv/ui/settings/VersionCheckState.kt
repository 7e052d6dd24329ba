/*
 * Version check status: in progress, checked with latest name and update flag, or failed with a
 * message.
 */
package com.lorbevan.tv.ui.settings

sealed interface VersionCheckState {
    data object Checking : VersionCheckState
    data class Checked(val latestVersionName: String, val updateAvailable: Boolean) : VersionCheckState
    data class Error(val message: String) : VersionCheckState
}
